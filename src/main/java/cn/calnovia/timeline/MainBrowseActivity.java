/*
 * Hosts the main web portal in a Tencent X5 WebView and bridges it to WeChat login and payment. On
 * create it finishes every activity in `MyApplication.acList`, then loads the portal with the
 * openid saved in the "CONFIG" preferences, or opens LoginActivity if none is stored. `request()`
 * swaps the auth code in `code` for an openid, saves it and loads the portal. Page script calls
 * `wxPay.pay`, which fetches payment parameters with Volley; `handler` checks them and sends a
 * WeChat PayReq. A "com.zhiyuan.pay_update" broadcast reloads the page stored in `toUrl`.
 */
package cn.calnovia.timeline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.calnovia.timeline.myinterface.LoadError;
import cn.calnovia.utils.Constants;
import cn.calnovia.utils.MyApplication;
import cn.calnovia.utils.PublicFunction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

public class MainBrowseActivity extends Activity{
    private WebView mWebView;
    private LinearLayout load_error;

    private Button btn_pay;
    IWXAPI msgApi;
    WebViewClient client;
    private RelativeLayout main_layout;
    private SharedPreferences sharedPreferences;
    private TextView tc_title;
    /**
     * Base of the endpoint that request() completes by appending `code`.
     */
    private String url = "https://portal.example/api/v1/wechat/verificationApp?code=";
    /**
     * Base of the payment-config endpoint; requestPay appends the openid and then the invite_code,
     * product_id and channel_id query parameters.
     */
    private String urlPay="https://portal.example/api/v1/wechat/getWechatPayConfigForApp?openid=";
    /**
     * request() appends this value unchanged to `url`; with the empty default the query carries no
     * code.
     */
    String code = "";
    private String openid = "";
    private Boolean isFirst = true;
    private View view;
    /**
     * Message code that requestPay's listener posts so the payment response is handled in
     * `handler`.
     */
    private final int PAY = 0;
    private String DINGWEIBAOGAO = "NO";
    private String schoolID = "";
    private String productID = "";
    /**
     * Page reloaded on the pay_update broadcast; requestPay sets it to the schoolId passed from
     * the page, and it is empty before any payment.
     */
    private String toUrl = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_browse);

        initView();

        // Finishes earlier screens such as LoginActivity, which registered themselves in this
        // shared list.
        for (Activity ac : MyApplication.acList) {
            ac.finish();
        }
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Must be read before initEvent, which looks up OPENID in these preferences to pick
        // between the login screen and the portal.
        sharedPreferences = getSharedPreferences("CONFIG", MODE_PRIVATE);
        isFirst = sharedPreferences.getBoolean("FIRSTLAUNCH", false);
        view = View.inflate(this, R.layout.load_error, null);
        initEvent();
        // Paired with unregisterReceiver in onDestroy; the receiver must stay registered while the
        // page may need reloading after a payment.
        registerBoradcastReceiver();
    }

    //广播接收器
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zhiyuan.pay_update")) {
                Log.i("guangbo--", "刷新");
                // Reloads the page recorded by the last successful requestPay.
                mWebView.loadUrl(toUrl);
            }
        }
    };
    //注册广播
    public void registerBoradcastReceiver() {

        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.zhiyuan.pay_update");

        myIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        //注册广播
        registerReceiver(broadcastReceiver, myIntentFilter);
    }

    private void initEvent() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override

            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancelling stops the page load on any certificate error.
                sslErrorHandler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself rather than passing it
                // to another app.
                return false;
            }

            @Override

            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {


            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                // No URL is committed while the first page, the portal, is still loading.
                if (webView.getUrl() == null || webView.getUrl().equals("https://portal.example/?openid=" + openid)) {
                    // The full error screen with retry and exit appears only for failures on the
                    // portal page or before any URL is committed; errors on other pages only show
                    // a toast.
                    PublicFunction.getIstance().showLoadingError(MainBrowseActivity.this, new LoadError() {
                        @Override
                        public void retry() {

                            // Without an openid the portal address cannot be rebuilt, so retry
                            // goes back to login and clears the task.
                            if (openid.equals("")) {
                                Toast.makeText(MainBrowseActivity.this, "没有获取到openid,请登录重试！", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setClass(MainBrowseActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                PublicFunction.getIstance().closeLoadingError();
                                // Cache and history are cleared so the retry fetches fresh content
                                // and back cannot return to the failed load.
                                mWebView.clearCache(true);
                                mWebView.clearHistory();
                                mWebView.loadUrl("https://portal.example/?openid=" + openid);
                            }
                        }

                        @Override
                        public void exit() {
                            finish();
                        }
                    });
                } else {
                    Toast.makeText(MainBrowseActivity.this, "加载失败！请检查网络！", Toast.LENGTH_LONG).show();
                }
            }
        });
        WebSettings s = mWebView.getSettings();
        s.setBuiltInZoomControls(true);  //显示放大缩小
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//网页自适应
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSavePassword(true);   //保存密码
        s.setSaveFormData(true);
        // JavaScript must be enabled for the page to reach the `wxPay` bridge added below.
        s.setJavaScriptEnabled(true);
        s.setGeolocationEnabled(true);
        s.setUserAgentString("Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Mobile BaikeAndroidAPP");
        s.setDomStorageEnabled(true);
        mWebView.requestFocus();
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Exposes WXPay to page script as `wxPay`; the page calls wxPay.pay(productId, code,
        // schoolId).
        mWebView.addJavascriptInterface(new WXPay(this), "wxPay");

        // An empty stored OPENID means no login has finished, so this screen is replaced by
        // LoginActivity.
        if (sharedPreferences.getString("OPENID", "").equals("")) {
            Intent intent1 = new Intent();
            intent1.setClass(MainBrowseActivity.this, LoginActivity.class);
            startActivity(intent1);
            finish();
        } else {
            openid = sharedPreferences.getString("OPENID", "");
            // requestPay reads the openid from PublicFunction, not from this field, so both must
            // be set.
            PublicFunction.getIstance().openId = openid;
            mWebView.loadUrl("https://portal.example/?openid=" + openid);
        }
    }

    class WXPay {
        private Context context;

        public WXPay(Context context) {
            this.context = context;
        }

        //点击调用方法
        @JavascriptInterface
        public void pay(String productId, String code,String schoolId) {
            requestPay(productId,code,schoolId);
        }
    }
    private void initView() {
        mWebView = findViewById(R.id.webview);
        main_layout = findViewById(R.id.main_layout);
        load_error= findViewById(R.id.loaderror);
    }

    /**
     * Static, so it is shared by all instances; it stays true for 3 seconds after the first back
     * press with no web history left.
     */
    private static Boolean isQuit = false;
    private Timer timer = new Timer();

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history; only when there is none does the double-press
        // exit logic run.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            exit();
        }
    }

    public void exit() {
        // The first press arms the flag and schedules its reset after 3000 ms; a second press
        // within that window finishes the activity and ends the process.
        if (!isQuit) {
            isQuit = true;
            Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    isQuit = false;
                }

            };
            timer.schedule(task, 3000);
        } else {
            finish();
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void requestPay(String proid, String code,String schoolId) {
        PublicFunction.getIstance().showLoading(this);
        Log.i("渠道名称--", MyApplication.qudaoName);
        // For openid "o1", code "c", proid "p" and channel "x" the URL ends
        // "o1&invite_code=c&product_id=p&channel_id=x".
        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlPay + PublicFunction.getIstance().openId+ "&invite_code=" + code + "&product_id=" + proid + "&channel_id="+MyApplication.qudaoName, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Volley calls this listener on the main thread; the raw body goes into `reasult`
                // and is parsed later in the handler under PAY.
                PublicFunction.getIstance().closeLoading();
                schoolID=schoolId;
                productID=proid;
                // toUrl takes schoolId, so the pay_update broadcast reloads that address.
                toUrl=schoolId;
                reasult=s;
                Message msg = new Message();
                msg.what = PAY;
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                PublicFunction.getIstance().closeLoading();
                Toast.makeText(MainBrowseActivity.this, "网络错误！支付失败！", Toast.LENGTH_LONG).show();
            }
        });
        MyApplication.requestQueue.add(stringRequest);
    }
    private String reasult = "";
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //微信支付
                case PAY: {
                    Log.i("返回值--", reasult);
                    try {
                        // The response is first URL-decoded as UTF-8; if decoding throws, the raw
                        // string is kept.
                        reasult= URLDecoder.decode(reasult,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JsonObject returnData = PublicFunction.getIstance().parseAnswer(reasult);

                    // body and total_fee are optional: they only feed display values kept in
                    // PublicFunction, and without them payment still goes ahead.
                    if (returnData.has("body")&&returnData.has("total_fee")){
                        body=returnData.get("body").getAsString();
                        try {
                            // Reinterprets the ISO-8859-1 bytes of body as UTF-8, turning UTF-8
                            // text that was read as Latin-1 back into its characters.
                            String name=new String(body.getBytes("iso-8859-1"),"UTF-8");
                            Log.i("商品----","afdsa"+name+returnData.get("total_fee").getAsString());
                            PublicFunction.getIstance().setBody(name);
                            // total_fee is treated as hundredths: "1990" becomes 19.90, then
                            // "19.9"; "1000" becomes 10.00, stripped to 1E+1, and toPlainString
                            // gives "10".
                            PublicFunction.getIstance().setOrderjiage(new BigDecimal(returnData.get("total_fee").getAsString()).movePointLeft(2).stripTrailingZeros().toPlainString());

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                    // All six required fields are checked in turn; a missing one shows a toast and
                    // returns before any WeChat call.
                    if (!returnData.has("order_id") ) {
                        Toast.makeText(MainBrowseActivity.this, "支付参数错误！请重试！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!returnData.has("mch_id") ) {
                        Toast.makeText(MainBrowseActivity.this, "支付参数错误！请重试！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!returnData.has("prepay_id") ) {
                        Toast.makeText(MainBrowseActivity.this, "支付参数错误！请重试！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!returnData.has("nonce_str") ) {
                        Toast.makeText(MainBrowseActivity.this, "支付参数错误！请重试！", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!returnData.has("timestamp") ) {
                        Toast.makeText(MainBrowseActivity.this, "支付参数错误！请重试！", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!returnData.has("paySign")) {
                        Toast.makeText(MainBrowseActivity.this, "支付参数错误！请重试！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The order id is saved in PublicFunction before the payment request is sent.
                    PublicFunction.getIstance().setOrderId(returnData.get("order_id").getAsString());

                    // A new API object is created and registered for each payment, using the
                    // APP_ID set during login.
                    msgApi = WXAPIFactory.createWXAPI(MainBrowseActivity.this, Constants.APP_ID, true);
                    msgApi.registerApp(Constants.APP_ID);


                    PayReq req = new PayReq();
                    req.appId = Constants.APP_ID;
                    req.partnerId = returnData.get("mch_id").getAsString(); //商户id
                    req.prepayId = returnData.get("prepay_id").getAsString();//预支付交易会话ID
                    req.nonceStr = returnData.get("nonce_str").getAsString(); // 随机字符串
                    req.timeStamp = returnData.get("timestamp").getAsString(); //时间戳
                    // WeChat app pay expects the fixed package "Sign=WXPay"; paySign comes from
                    // the server as the signature over these fields.
                    req.packageValue = "Sign=WXPay";
                    req.sign = returnData.get("paySign").getAsString();       // sign签名
                    msgApi.sendReq(req);
                    break;
                }
            }
        }
    };
    private String body = "";

    /**
     * Response "error" sends the user back to login and clears the task; JSON without openid only
     * shows a toast; otherwise the openid is stored and the portal loaded.
     */
    public void request() {
        PublicFunction.getIstance().showLoading(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url + code, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                PublicFunction.getIstance().closeLoading();
                Log.e("code", s);
                if (s.equals("error")) {
                    Toast.makeText(MainBrowseActivity.this, "获取信息错误，1s后跳转到登录页面", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(MainBrowseActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    JsonObject returnData = PublicFunction.getIstance().parseAnswer(s);
                    if (!returnData.has("openid")) {

                        Toast.makeText(MainBrowseActivity.this, "支付参数错误！请重试！", Toast.LENGTH_LONG).show();
                    } else {

                        openid = returnData.get("openid").getAsString();
                        Log.i("OPENID", "sdgd" + openid);
                        PublicFunction.getIstance().openId = openid;
                        //开始跳转到商城
                        if (null != mWebView) {
                            mWebView.loadUrl("https://portal.example/?openid=" + openid);
                        }

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("OPENID", openid);
                        // commit writes synchronously, so the next launch's initEvent finds OPENID
                        // and skips the login screen.
                        editor.commit();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(MainBrowseActivity.this, "获取用户信息失败！可能原因网络太差！", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                // Unlike the "error" case, this intent sets no task flags, so earlier activities
                // stay in the task.
                intent.setClass(MainBrowseActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        MyApplication.requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in onCreate, then clears and destroys the WebView before
        // super.onDestroy.
        unregisterReceiver(broadcastReceiver);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.destroy();
        mWebView = null;

        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause are reported to the analytics SDK in matching pairs.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
