package cn.calnovia.timeline.curstomview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.calnovia.timeline.R;

public class LoadingDialog extends Dialog {
    private static volatile LoadingDialog instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
    }

    private LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog getIstance(Context context, int theme) {
        if (instance == null) {
            synchronized (LoadingDialog.class) {
                if (instance == null) {
                    instance = new LoadingDialog(context, theme);
                }
            }
        }

        return instance;
    }
}
