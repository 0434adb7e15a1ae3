/*
 * Builds a two-button dialog from dialog_message2 and sends its three exits to the caller's
 * AsyncResponse: the confirm button calls confirm, while the cancel button and Back each call
 * dismiss once.
 */
package com.Sky.AR.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.Sky.AR.R;

/**
 * A message with a confirm and a cancel button. Each closes the dialog and then calls confirm or
 * dismiss; Back counts as cancel.
 */
public class MessageDialog2 extends Dialog {

    public interface AsyncResponse {
        void confirm();

        void dismiss();
    }

    public MessageDialog2(Context ctx, String message, String confirmText, String cancelText, final AsyncResponse response) {
        super(ctx);
        // The title feature has to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message2);
        // Only outside touches are blocked; unlike MessageDialog, this dialog stays cancelable,
        // which lets Back reach the cancel listener below.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.tv_message)).setText(message);

        TextView tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        tvConfirm.setText(confirmText);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog2.this.dismiss();
                if (response != null) {
                    response.confirm();
                }
            }
        });

        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvCancel.setText(cancelText);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through dismiss() does not fire the cancel listener, so a tap on cancel
                // calls response.dismiss only once.
                MessageDialog2.this.dismiss();
                if (response != null) {
                    response.dismiss();
                }
            }
        });
        // Back closes the dialog as cancel does.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A null response is allowed, and the dialog then just closes.
                if (response != null) {
                    response.dismiss();
                }
            }
        });
    }
}
