/*
 * Shows a single login button that starts WeChat authorization when a network is available. A tap
 * disables the button and shows a loading indicator, then schedules a timer that re-enables the
 * button after `time` milliseconds through `handler`. Next it makes sure `Constants.APP_ID` is
 * known, fetching it through PublicFunction when empty, then registers with the WeChat API and
 * sends a SendAuth request. The activity adds itself to `MyApplication.acList` so
 * MainBrowseActivity can finish it later; pause and resume are reported to MobclickAgent.
 */
package cn.calnovia.timeline;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.calnovia.timeline.myinterface.AppId;
import cn.calnovia.utils.Constants;
import cn.calnovia.utils.MyApplication;
import cn.calnovia.utils.PublicFunction;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity implements View.OnClickListener {
    private Button btn_login;
    private ProgressBar loading;
    private TextView tc_title;
    /**
     * Lock-out delay in milliseconds after a tap; 3000 keeps the button disabled for 3 seconds.
     */
    private int time = 3000;
    /**
     * Set on each tap and cleared by the timer task; it gates the WeChat request in the same
     * click.
     */
    private Boolean isClick = false;
    private IWXAPI api;
    private String appid = "";
    Timer timer;
    TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_img);
        // MainBrowseActivity walks this shared list in its onCreate and finishes every entry, this
        // screen included.
        MyApplication.acList.add(this);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        loading = findViewById(R.id.loading);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                if (isNetworkConnected(this)) {
                    PublicFunction.getIstance().showLoading(this);
                    // Disabled so repeated taps cannot send several auth requests; only the timer
                    // task turns it back on.
                    btn_login.setEnabled(false);
                    if (!isClick) {
                        isClick = true;
                    }
                    // Each tap makes a fresh Timer, and the task cancels both the timer and itself
                    // when it fires, so the timer thread runs once.
                    timer = new Timer();
                    task = new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the timer's own thread, so the button is not touched
                            // here; the message below asks the UI-thread handler to re-enable it.
                            timer.cancel();
                            task.cancel();
                            isClick = false;
                            Message ms = Message.obtain();
                            ms.what = TISHIINFO;
                            handler.sendMessage(ms);
                        }
                    };
                    timer.schedule(task, time);
                    if (isClick) {
                        // An empty APP_ID means it has not been fetched in this process; the
                        // success callback stores it, so later taps skip the fetch.
                        if (Constants.APP_ID.equals("")){
                            //获取appID
                            PublicFunction.getIstance().getAPPId(getApplicationContext(), new AppId() {
                                @Override
                                public void success(String appidName) {
                                    Constants.APP_ID=appidName;
                                    // regToWX must come before loginWx because loginWx sends
                                    // through the `api` that regToWX creates.
                                    regToWX();
                                    loginWx();
                                }

                                @Override
                                public void faile() {
                                    // Only a toast is shown here; the button comes back through
                                    // the timer after the 3-second delay.
                                    Toast.makeText(LoginActivity.this,"APPID获取失败，请检查网络重试！",Toast.LENGTH_LONG).show();
                                }
                            });



                        }else{
                            regToWX();
                            loginWx();
                        }


                    }
                } else {
                    // With no network, nothing is scheduled and no request is sent; the button
                    // stays usable.
                    btn_login.setEnabled(true);
                    PublicFunction.getIstance().closeLoading();
                    Toast.makeText(this, "请打开网络！", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private final int TISHIINFO = 0;
    /**
     * Created on the main thread without a Looper argument, so handleMessage runs on the UI
     * thread, where views may be changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TISHIINFO: {
                    btn_login.setEnabled(true);
                    break;
                }

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any loading indicator opened by onClick so it does not outlive the activity.
        PublicFunction.getIstance().closeLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void regToWX() {
        // Registration happens on every tap. The installed-app check below only warns, so loginWx
        // still runs afterwards.
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID,
                true);//第二个参数是指你应用在微信开放平台上的AppID
        api.registerApp(Constants.APP_ID);

        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "请安装微信后在使用！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when there is an active network that reports itself available; a null
     * context or no active network gives false.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void loginWx() {
        // Asks for the snsapi_userinfo scope with the fixed state "none"; the WeChat SDK delivers
        // the reply, not this method.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
