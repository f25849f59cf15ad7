/*
 * Receives the WeChat login result as an Intent, rebuilds a SendAuth.Resp from its extras and, on
 * success, sends the auth code to the app server with a Volley GET. A server answer carrying an
 * openid is stored in PublicFunction and in the CONFIG preferences before MainBrowseActivity
 * starts. Every other outcome shows a Toast and returns to LoginActivity: cancel, denial, an error
 * body, a missing openid or a network failure. Each path finishes this activity.
 */
package cn.calnovia.timeline.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.calnovia.timeline.LoginActivity;
import cn.calnovia.timeline.MainBrowseActivity;
import cn.calnovia.utils.MyApplication;
import cn.calnovia.utils.PublicFunction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;

public class WXEntryActivity extends Activity {
    //验证登录信息地址
    private String url = "https://app-server.example/api/v1/wechat/verificationApp?code=";
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.acList.add(this);
        // This is the same CONFIG file that request writes the OPENID key to after a successful
        // login.
        sharedPreferences = getSharedPreferences("CONFIG", MODE_PRIVATE);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // errCode picks the branch, and code holds the authorisation code, which is passed to
        // request only on ERR_OK.
        SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());

        switch (resp.errCode) {
            case SendAuth.Resp.ErrCode.ERR_OK:
                //RenZheng
                request(resp.code);
                break;
            case SendAuth.Resp.ErrCode.ERR_USER_CANCEL:
                goLogin();
                Toast.makeText(this, "用户取消授权", Toast.LENGTH_LONG).show();
                break;
            case SendAuth.Resp.ErrCode.ERR_AUTH_DENIED:
                goLogin();
                Toast.makeText(this, "发送请求到微信被拒绝", Toast.LENGTH_LONG).show();
                break;
            case SendAuth.Resp.ErrCode.ERR_UNSUPPORT:
                goLogin();
                Toast.makeText(this, "不支持的错误", Toast.LENGTH_LONG).show();
                break;
            // Any other errCode also falls back to login, so the activity never stays open without
            // a result.
            default:
                goLogin();
                Toast.makeText(this, "发送返回", Toast.LENGTH_LONG).show();
                break;
        }
    }

    //前往主界面
    public void goMain(String openId) {
        Intent intent = new Intent();
        intent.setClass(this, MainBrowseActivity.class);
        intent.putExtra("code", openId);
        startActivity(intent);
        finish();
    }

    //查询用户数据
    public void request(String code) {
        // Both listeners close the loading dialog, so it is removed whether the request succeeds
        // or fails.
        PublicFunction.getIstance().showLoading(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url + code,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        PublicFunction.getIstance().closeLoading();
                        Log.e("code", s);
                        // A body equal to error is handled as a failure. Unlike goLogin, this path
                        // clears the task, so LoginActivity becomes the only screen.
                        if (s.equals("error")) {
                            Toast.makeText(WXEntryActivity.this, "获取信息错误，1s后跳转到登录页面", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(WXEntryActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // Any other body is parsed as JSON. Only the presence of openid
                            // decides success, and other fields are ignored.
                            JsonObject returnData = PublicFunction.getIstance().parseAnswer(s);
                            if (!returnData.has("openid")) {
                                Toast.makeText(WXEntryActivity.this, "支付参数错误！请重试！", Toast.LENGTH_LONG).show();
                                goLogin();

                            } else {
                                // The openid is kept in memory, where WXPayEntryActivity later
                                // reads it for its notify URL. It is also saved to preferences
                                // with commit, which writes synchronously before goMain runs.
                                PublicFunction.getIstance().openId = returnData.get("openid").getAsString();
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("OPENID", PublicFunction.getIstance().openId);
                                editor.commit();
                                goMain(PublicFunction.getIstance().openId);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                PublicFunction.getIstance().closeLoading();
                Toast.makeText(WXEntryActivity.this, "获取用户信息失败！可能原因网络太差！", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setClass(WXEntryActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        MyApplication.requestQueue.add(stringRequest);
    }

    /**
     * Starts LoginActivity without task flags and then finishes, so the screens below this one
     * stay on the back stack.
     */
    public void goLogin() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics session calls are paired, with onResume here and onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
