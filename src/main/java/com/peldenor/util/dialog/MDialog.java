/*
 * Builds AlertDialogs with the app's OK and Cancel labels and shows them at once. alert has only
 * OK, confirm adds Cancel, and login uses confirm to start LoginActivity.
 */
package com.peldenor.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.LoginActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;

/**
 * Plain message dialogs shown on an activity.
 */
public class MDialog {

    public static void alert(Context context, String msg) {
        // A null listener leaves OK with nothing to do beyond closing the dialog.
        alert(context, msg, null);
    }

    public static void alert(Context context, String msg, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.action_ok, onOk)
                .show();
    }

    public static void confirm(Context context, String msg, DialogInterface.OnClickListener onOk,
                               DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.action_ok, onOk)
                .setNegativeButton(R.string.action_cancel, onCancel)
                .show();
    }

    /**
     * Asks to log in; OK opens LoginActivity for result 500.
     */
    public static void login(final Context context) {
        // Cancel has a null listener, so it only closes the dialog.
        confirm(context, context.getString(R.string.msg_login_required), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, LoginActivity.class);
                // MainActivity starts the login screen through its own startActivityWithAnimation.
                // Any other caller must be an Activity, and its onActivityResult then gets request
                // code 500.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).startActivityWithAnimation(intent);
                } else {
                    ((Activity) context).startActivityForResult(intent, 500);
                }
            }
        }, null);
    }
}
