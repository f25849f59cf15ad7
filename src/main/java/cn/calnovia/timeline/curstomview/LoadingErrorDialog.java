/*
 * Shows a reusable error dialog with a retry button and an exit button, and passes each press to a
 * LoadError callback after dismissing itself. getIstance keeps one dialog per Context, while the
 * private constructor stores both the Context and the callback in static fields. The callback that
 * onClick calls is therefore the one given when the current dialog was built.
 */
package cn.calnovia.timeline.curstomview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.calnovia.timeline.R;
import cn.calnovia.timeline.myinterface.LoadError;

public class LoadingErrorDialog extends Dialog implements View.OnClickListener {
    private Button btn_chong_shi, btn_exit;
    private static Context context;
    private static volatile LoadingErrorDialog instance = null;
    /**
     * This is only replaced when a new dialog is built. A later getIstance call with the same
     * Context but a different LoadError returns the existing dialog, which keeps calling the first
     * callback.
     */
    private static LoadError loadError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_error);
        btn_chong_shi = findViewById(R.id.chong_shi);
        btn_exit = findViewById(R.id.exit);
        btn_chong_shi.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
    }

    /**
     * The static context is assigned inside the constructor, before the new dialog is stored in
     * instance, so both checks compare against the Context of the current dialog.
     */
    public static LoadingErrorDialog getIstance(Context context, int theme, LoadError loadError) {
        // One dialog per screen: a dialog of a screen that has closed can't be shown again.
        if (instance == null || LoadingErrorDialog.context != context) {
            synchronized (LoadingErrorDialog.class) {
                if (instance == null || LoadingErrorDialog.context != context) {
                    instance = new LoadingErrorDialog(context, theme, loadError);
                }
            }
        }

        return instance;
    }

    private LoadingErrorDialog(Context context, int theme, LoadError loadError) {
        super(context, theme);
        this.context = context;
        this.loadError = loadError;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, so it is already closed when retry or exit runs.
        switch (v.getId()) {
            case R.id.chong_shi:
                dismiss();
                loadError.retry();
                break;
            case R.id.exit:
                dismiss();
                loadError.exit();
                break;
        }
    }

}
