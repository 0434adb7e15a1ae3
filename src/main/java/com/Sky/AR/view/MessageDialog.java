package com.Sky.AR.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.Sky.AR.R;

/**
 * A message with one button. The button closes the dialog and then calls confirm. Back does not
 * close it, so confirm is the only way out.
 */
public class MessageDialog extends Dialog {

    public interface AsyncResponse {
        void confirm();
    }

    public MessageDialog(Context ctx, String message, String buttonText, final AsyncResponse response) {
        super(ctx);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        setCancelable(false);
        ((TextView) findViewById(R.id.tv_message)).setText(message);
        TextView tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        tvConfirm.setText(buttonText);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (response != null) {
                    response.confirm();
                }
            }
        });
    }
}
