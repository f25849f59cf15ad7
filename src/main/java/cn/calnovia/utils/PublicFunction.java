/*
 * A single shared instance shows and closes loading and loading-error dialogs, holds order fields
 * passed between screens, and fetches the app id with Volley. Each show method keeps its dialog so
 * the matching close call can dismiss it; a close call before any show does nothing. getAPPId
 * parses the answer with parseAnswer, so a non-JSON answer or one without the field ends in
 * faile().
 */
package cn.calnovia.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import cn.calnovia.timeline.R;
import cn.calnovia.timeline.curstomview.LoadingDialog;
import cn.calnovia.timeline.curstomview.LoadingErrorDialog;
import cn.calnovia.timeline.myinterface.AppId;
import cn.calnovia.timeline.myinterface.LoadError;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PublicFunction {
	private static volatile PublicFunction instance;
	private LoadingDialog loadingDialog;
	private LoadingErrorDialog loadingErrorDialog;

	private String getAPPIDURL = "https://app.example/api/v1/wechat/getAppConfig";

	/**
	 * Public fields shared through the singleton; orderId, body and orderjiage also have
	 * accessors, but openId is read and written only directly.
	 */
	public String openId = "";
	public String orderId = "";
	public String body = "";
	public String orderjiage = "";

	private PublicFunction(){

	}

	public String getOrderjiage() {
		return orderjiage;
	}

	public void setOrderjiage(String orderjiage) {
		this.orderjiage = orderjiage;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public static PublicFunction getIstance(){
		 /*
		 volatile 在多个线程同时访问instance变量时，所有线程都能读取到instance修改后的值。
		 volatile + 双重检测的写法简单易用
		 */
		if(instance == null){
			synchronized (PublicFunction.class) {
				// Checked again under the lock so that two threads which both saw null do not each
				// build an instance.
				if (instance == null) {
					instance = new PublicFunction();
				}
			}
		}

		return instance;
	}

	public void showLoadingError(Context context, LoadError loadError) {
		loadingErrorDialog = LoadingErrorDialog.getIstance(context, R.style.Dialog, loadError);
		WindowManager.LayoutParams Layoutparams = loadingErrorDialog.getWindow().getAttributes();
		Layoutparams.gravity = Gravity.CENTER;
		loadingErrorDialog.getWindow().setAttributes(Layoutparams);
		// The back key cannot dismiss this dialog; closeLoadingError can.
		loadingErrorDialog.setCancelable(false);
		loadingErrorDialog.show();
	}

	public void closeLoadingError(){
		// Dismisses only the most recently shown error dialog, and the field is never cleared.
		if (loadingErrorDialog != null) {
			loadingErrorDialog.dismiss();
		}
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void showLoading(Context context){
		loadingDialog = LoadingDialog.getIstance(context,R.style.Dialog);
		WindowManager.LayoutParams Layoutparams = loadingDialog.getWindow().getAttributes();
		Layoutparams.gravity = Gravity.CENTER;
		loadingDialog.getWindow().setAttributes(Layoutparams);
		// Unlike the error dialog, this one can still be cancelled with back; only touches outside
		// it are ignored.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
	}

	public void closeLoading(){
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/** The server's answer as a JSON object; one that is not (an HTML error page, say) reads as empty. */
	public JsonObject parseAnswer(String answer) {
		try {
			return new JsonParser().parse(answer).getAsJsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	public void getAPPId(Context context, final AppId callback){
		// Success and errors go to the listener passed with that request.
		StringRequest stringRequest =  new StringRequest(Request.Method.GET,
				getAPPIDURL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String appidName;
						// A body of {} becomes an empty object, so get returns null and
						// getAsString throws NullPointerException, which is caught here.
						try {
							// The response must be a JSON object with a string field "appid"; else it fails.
							appidName = parseAnswer(response).get("appid").getAsString();
						} catch (RuntimeException e) {
							callback.faile();
							return;
						}
						// Called outside the try, so an exception thrown by the callback itself is
						// not turned into faile().
						callback.success(appidName);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				callback.faile();
			}
		});
		// Relies on the queue built in MyApplication.onCreate.
		MyApplication.requestQueue.add(stringRequest);
	}

}
