/*
 * Exposes a pay method to page JavaScript through @JavascriptInterface; calling it only shows a
 * short toast on the context given at construction.
 */
package cn.calnovia.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class MyObject {

    private Context context;
    public MyObject(Context c) {
        context = c;
    }

    @JavascriptInterface
    public void pay(){
        Toast.makeText(context, "调用支付方法", Toast.LENGTH_SHORT).show();
    }
}
