/*
 * Shared helper for dialogs. A single progress dialog is kept in a field, so showing a new one
 * first dismisses the old one, and update and dismiss act on whichever is current. Alert dialogs
 * are built and shown on each call and are not remembered.
 */
package helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Keeps one progress dialog at a time, and builds plain alert dialogs. Dismissing or updating
 * when no progress dialog is showing does nothing.
 */
public class DialogHelper {
    /**
     * Created lazily by getInstance and shared by every caller, so there is one progress dialog
     * field for the whole app.
     */
    static DialogHelper mHelper;
    ProgressDialog progressDialog;

    public static DialogHelper getInstance() {
        if (mHelper == null) {
            mHelper = new DialogHelper();
        }
        return mHelper;
    }

    /** Replaces any progress dialog still showing. */
    public void showProgressDialog(Context ctx, String title, String message, boolean cancelable) {
        // Dismissing first keeps at most one progress dialog held; the old one is dropped even if
        // the new one is then not shown.
        dismissProgressDialog();
        // A finishing activity cannot host a new window, so nothing is shown and the field stays
        // null after the dismiss above.
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(ctx);
        if (title != null) {
            progressDialog.setTitle(title);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        // A touch outside never cancels this dialog; only back can, and only when cancelable is
        // true.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void updateProgressDialog(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // The dialog's window was already gone with its activity.
            e.printStackTrace();
        }
        // Cleared whether or not dismiss succeeded, so the next show or update starts from no
        // dialog.
        progressDialog = null;
    }

    /**
     * Each button is added only when its text is non-null; a null listener just closes the
     * dialog.
     */
    public void showAlertDialog(Context ctx, String title, String message, boolean cancelable,
                                       String negativeText, DialogInterface.OnClickListener negativeListener,
                                       String positiveText,
                                       String neutralText, DialogInterface.OnClickListener neutralListener,
                                       DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        AlertDialog dialog = builder.create();
        // Unlike the progress dialog, outside touches here follow the same cancelable flag as
        // back.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }
}
