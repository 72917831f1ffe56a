package com.belnobex.loyaledge.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public final class DialogUtils {

    public static AlertDialog.Builder alertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static void showAlertDialog(AlertDialog dialog, Activity activity) {
        showAlertDialog(dialog, activity, false);
    }

    /**
     * Shows the dialog without dropping the activity's immersive mode: the window is shown while
     * not focusable, takes over the activity's system UI flags, then becomes focusable again so
     * its text fields still take input. A modal dialog ignores Back and touches outside it.
     */
    public static void showAlertDialog(AlertDialog dialog, Activity activity, boolean modal) {
        if (modal) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
