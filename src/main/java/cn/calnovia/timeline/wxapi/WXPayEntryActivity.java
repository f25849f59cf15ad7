/*
 * Shows the outcome of a result delivered as an Intent. It reads errCode, fills the result screen
 * with the order name, price and number held in PublicFunction, and picks a success or error
 * image. On ERR_OK it also tells the app server the order is paid. When the return button is
 * pressed after a success, it broadcasts com.zhiyuan.pay_update before finishing. The back key is
 * consumed, so the screen is left through the return button.
 */
package cn.calnovia.timeline.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.calnovia.timeline.R;
import cn.calnovia.utils.MyApplication;
import cn.calnovia.utils.PublicFunction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;

public class WXPayEntryActivity extends Activity {

    private IWXAPI api;
    private TextView tv_tip, tv_name, tv_jiage, tv_dingdanhao;
    private ImageView imageView;
    private Button btn_fanhui;
    /**
     * notifyPaid appends the openid here, then adds orderNo and mark=Y as query parameters.
     */
    String urlNotify = " https://app-server.example/api/v1/wechat/syncNotify?openid=";
    /**
     * This is set only on ERR_OK and never cleared in this class. The return button reads it to
     * decide whether to broadcast.
     */
    private Boolean isSuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result_layout);

        btn_fanhui = findViewById(R.id.fanhui);
        imageView = findViewById(R.id.reasult);
        tv_tip = findViewById(R.id.pay_error);
        tv_name = findViewById(R.id.product_name);
        tv_jiage = findViewById(R.id.jiage);
        tv_dingdanhao = findViewById(R.id.dingdanhao);

        // The views are looked up first because handleIntent writes to them straight away.
        handleIntent(getIntent());

        btn_fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The broadcast is sent only after a successful result. Failed or cancelled
                // results just close the screen.
                if (isSuccess) {
                    Intent intent = new Intent();
                    intent.setAction("com.zhiyuan.pay_update");
                    sendBroadcast(intent);
                }
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so leaving goes through the return button, which
        // is where the broadcast is sent.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());

        switch (resp.errCode) {
            case SendAuth.Resp.ErrCode.ERR_OK:
                isSuccess = true;
                paySuccessSetVIew();
                notifyPaid();
                imageView.setImageResource(R.drawable.paysuccess);
                break;
            // ERR_COMM and every other code show the same error view and image. Only the Toast
            // differs: failure versus cancellation.
            case SendAuth.Resp.ErrCode.ERR_COMM:
                payErrorSetVIew();
                imageView.setImageResource(R.drawable.payerror);
                Toast.makeText(this, "支付失败！", Toast.LENGTH_LONG).show();
                break;
            default:
                payErrorSetVIew();
                imageView.setImageResource(R.drawable.payerror);
                Toast.makeText(this, "取消支付！", Toast.LENGTH_LONG).show();
                break;

        }
    }

    //支付成功设置View
    public void paySuccessSetVIew() {
        // This differs from payErrorSetVIew only in the tip text. The price is shown with 元
        // appended, and all order data is read from PublicFunction.
        tv_tip.setText("支付成功");
        tv_name.setText(PublicFunction.getIstance().getBody());
        tv_jiage.setText(PublicFunction.getIstance().getOrderjiage() + "元");
        tv_dingdanhao.setText(PublicFunction.getIstance().getOrderId());
    }

    //支付失败设置View
    public void payErrorSetVIew() {
        tv_tip.setText("支付失败");
        tv_name.setText(PublicFunction.getIstance().getBody());
        tv_jiage.setText(PublicFunction.getIstance().getOrderjiage() + "元");
        tv_dingdanhao.setText(PublicFunction.getIstance().getOrderId());
    }

    //通知服务器订单已支付
    public void notifyPaid() {
        // The URL uses the openid stored in PublicFunction during login. The response body is not
        // examined, so any successful HTTP reply leads to the success Toast.
        PublicFunction.getIstance().showLoading(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlNotify + PublicFunction.getIstance().openId + "&orderNo=" + PublicFunction.getIstance().getOrderId() + "&mark=Y",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        PublicFunction.getIstance().closeLoading();
                        Toast.makeText(WXPayEntryActivity.this, "已支付成功！", Toast.LENGTH_LONG).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed notify only shows a Toast. The screen keeps its success view, and
                // isSuccess stays true.
                PublicFunction.getIstance().closeLoading();
                Toast.makeText(WXPayEntryActivity.this, "网络错误！", Toast.LENGTH_LONG).show();
            }
        });

        MyApplication.requestQueue.add(stringRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
