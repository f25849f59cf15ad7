/*
 * Sets up app-wide state when the process starts: the X5 web engine, analytics debug mode, the
 * activity list, the channel name and the Volley queue. It then asks the server for the app id and
 * stores it in Constants.APP_ID. The static fields are shared with the rest of the app.
 * requestQueue must exist before getAPPId runs, because that call adds its request to the queue.
 */
package cn.calnovia.utils;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import cn.calnovia.timeline.myinterface.AppId;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	public static List<Activity> acList ;

	public static RequestQueue requestQueue;

	public static String qudaoName  = "";

	public static IWXAPI api;
	private SharedPreferences sharedPreferences;

	@Override
	public void onCreate() {
		super.onCreate();
		//x5内核初始化接口
		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

			@Override
			public void onViewInitFinished(boolean arg0) {
				// x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
				Log.d("app", " onViewInitFinished is " + arg0);
			}

			@Override
			public void onCoreInitFinished() {
			}
		};
		QbSdk.initX5Environment(getApplicationContext(), cb);

		//友盟初始化
		MobclickAgent.setDebugMode(true);

		acList = new ArrayList<>();

		qudaoName = AnalyticsConfig.getChannel(getApplicationContext());
		// Built before the app id request below, which adds its request to this queue. Creating it
		// later would leave the field null when the request is queued.
		requestQueue = Volley.newRequestQueue(this);

		Log.i("渠道名称--",qudaoName);

		PublicFunction.getIstance().getAPPId(getApplicationContext(), new AppId() {
			@Override
			public void success(String appId) {
				// Set later, when the response is delivered, so code that reads APP_ID before then
				// still sees its earlier value.
				Constants.APP_ID = appId;
			}

			@Override
			public void faile() {
				Toast.makeText(getApplicationContext(),"请检查网络！",Toast.LENGTH_LONG).show();
			}
		});
	}
}
