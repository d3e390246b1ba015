/*
 * Full-width dialog without a title bar, built from the dialog_notification layout. Its title,
 * content and two button views are looked up once at construction. Callers fill it through
 * setTitle, setContent and the two button setters. Each button setter makes its button visible and
 * installs a handler that first dismisses the dialog, then forwards to the caller's listener,
 * which may be null.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import tid.weldano.ssolib.R;

public class NotificationDialog extends Dialog {

    private TextView submitButton, cancelButton;
    private TextView contentView;
    private TextView titleView;

    public NotificationDialog(Context context) {
        this(context, 0);
    }

    public NotificationDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    private void initViews() {
        // requestFeature must come before setContentView, otherwise the window throws
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(R.layout.dialog_notification);

        // Width is widened after setContentView; height keeps the window's existing value.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        titleView = (TextView) findViewById(R.id.dialogTitle);
        contentView = (TextView) findViewById(R.id.dialogContent);
        submitButton = (TextView) findViewById(R.id.submit);
        cancelButton = (TextView) findViewById(R.id.cancel);
    }

    /**
     * This overloads rather than overrides Dialog.setTitle(CharSequence), so only String arguments
     * reach this view. Showing a title also hides the layout's emptyView placeholder.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            findViewById(R.id.emptyView).setVisibility(View.GONE);
            titleView.setText(title);
        }
    }

    public void setContent(String content) {
        if (contentView != null) {
            contentView.setText(content);
        }
    }

    /**
     * Calling this again replaces the earlier click handler.
     */
    public void setSubmitButton(String title, final View.OnClickListener onClickListener) {
        if (submitButton != null) {
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setText(title);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    if (onClickListener != null)
                        onClickListener.onClick(v);
                }
            });
        }
    }

    public void setCancelButton(String title, final View.OnClickListener onClickListener) {
        if (cancelButton != null) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(title);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    if (onClickListener != null)
                        onClickListener.onClick(v);
                }
            });
        }
    }
}
