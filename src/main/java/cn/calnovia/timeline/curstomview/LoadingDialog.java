/*
 * Provides one loading dialog, drawn from R.layout.loading, which is reused as long as callers
 * pass the same Context. getIstance builds a new dialog whenever the Context differs and keeps
 * that Context in a static field for the next comparison.
 */
package cn.calnovia.timeline.curstomview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.calnovia.timeline.R;

public class LoadingDialog extends Dialog {
    private static volatile LoadingDialog instance = null;
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
    }

    private LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * This uses double-checked locking. The volatile instance lets the first check skip the lock,
     * and the check is repeated inside the lock so two threads can't both build a dialog. The
     * theme only takes effect when a new dialog is built.
     */
    public static LoadingDialog getIstance(Context context, int theme) {
        // One dialog per screen: a dialog of a screen that has closed can't be shown again.
        if (instance == null || LoadingDialog.context != context) {
            synchronized (LoadingDialog.class) {
                if (instance == null || LoadingDialog.context != context) {
                    instance = new LoadingDialog(context, theme);
                    LoadingDialog.context = context;
                }
            }
        }

        return instance;
    }
}
