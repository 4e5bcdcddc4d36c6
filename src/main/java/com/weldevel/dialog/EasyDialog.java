/*
 * A modal dialog with a loading, success or error indicator, a title, body text and two buttons.
 * The constructor loads the three animations. onCreate inflates the layout, finds the views, and
 * applies the stored texts and the initial state. onStart then plays the show animation on the
 * content root. Closing takes two steps: dismiss(), or a click when no listener is set, plays the
 * hide animation, and that animation's end callback posts the real Dialog.dismiss. Values given
 * before onCreate are kept in fields and applied once the views exist.
 */
package com.weldevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class EasyDialog extends Dialog implements View.OnClickListener {

    private CircularProgressBar progressBar;
    private SuccessAnimView successView;
    private ImageView errorView;

    private TextView confirmButton;
    private TextView titleView;
    private TextView contentView;
    private TextView cancelButton;
    private View contentRoot;
    private Animation errorAnimation;
    private Animation showAnimation;
    private Animation hideAnimation;

    private OnButtonClickListener listener;
    private String titleText;
    private String contentText;
    private String confirmText;
    private String cancelText;
    /**
     * The indicator state applied in onCreate: 0 is loading, 1 is success and 2 is error. Any
     * other value leaves the layout's default visibilities unchanged.
     */
    private int state = -1;

    public EasyDialog(Context context, int themeResId, int initialState) {
        super(context, themeResId);
        this.state = initialState;

        // set cancellable
        setCancelable(true);

        // set canceledOnTouchOutside
        setCanceledOnTouchOutside(false);

        // Each animation is loaded once per dialog and reused on every show, hide or error.
        errorAnimation = AnimationUtils.loadAnimation(context, R.anim.error_x_in);
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.modal_in);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.modal_out);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The dismiss is posted rather than called inside onAnimationEnd, so the window is
                // removed after this callback returns. It calls super because this class's
                // dismiss() would only restart the hide animation.
                contentRoot.post(new Runnable() {
                    @Override
                    public void run() {
                        EasyDialog.super.dismiss();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public static EasyDialog create(Context context, int state) {
        // The default themeResId of -1 is not positive, so it falls back to the bundled
        // alert_dialog style.
        return new EasyDialog(context, DialogConfig.themeResId > 0 ? DialogConfig.themeResId : R.style.alert_dialog, state);
    }

    private void setTextOrHide(TextView view, String text) {
        // Null or empty text sets GONE, so the view takes no layout space. For example, a null
        // title collapses the title row.
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
        }
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public EasyDialog setTitle(String title) {
        titleText = title;
        // Before onCreate the view is still null; the stored titleText is applied there instead.
        if (titleView != null) {
            setTextOrHide(titleView, title);
        }
        return this;
    }

    public void startShowAnimation() {
        contentRoot.startAnimation(showAnimation);
    }

    // 0 = loading, 1 = success, 2 = error
    public void setState(int state) {
        // This changes only visibilities and starts animations, and it needs the views found in
        // onCreate. It does not write the state field.
        switch (state) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                successView.setVisibility(View.GONE);
                break;
            case 1:
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                successView.setVisibility(View.VISIBLE);

                // start the success animation
                successView.animateCircle();
                break;
            case 2:
                progressBar.setVisibility(View.GONE);
                successView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);

                startErrorAnimation();
                break;
        }
    }

    public void startHideAnimation() {
        contentRoot.startAnimation(hideAnimation);
    }

    public void startErrorAnimation() {
        errorView.startAnimation(errorAnimation);
    }


    /**
     * dismiss() only starts the hide animation; the window closes when it ends. Before onCreate
     * there is nothing to animate, so the window closes at once.
     */
    @Override
    public void dismiss() {
        if (contentRoot == null) {
            super.dismiss();
            return;
        }
        startHideAnimation();
    }

    @Override
    public void onClick(View v) {
        // With a listener the click is only reported, so the listener must call dismiss() itself
        // if the dialog should close. Without a listener, either button hides the dialog.
        if (listener != null) {
            // 32 = cancel, 16 = confirm
            listener.onButtonClick(EasyDialog.this, v.getId() == R.id.cancel_button ? 32 : 16);
        } else {
            startHideAnimation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_easy_dialog);
        // The show and hide animations run on this content container. Its non-null value is what
        // tells dismiss() that onCreate has run.
        contentRoot = getWindow().getDecorView().findViewById(android.R.id.content);

        progressBar = (CircularProgressBar) findViewById(R.id.dialog_progress);
        successView = (SuccessAnimView) findViewById(R.id.dialog_success);
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        titleView = (TextView) findViewById(R.id.dialog_title);
        contentView = (TextView) findViewById(R.id.dialog_content);

        // Both buttons route to onClick, which tells them apart by view id.
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        errorView = (ImageView) findViewById(R.id.dialog_error);

        // A configured shared drawable replaces the indeterminate drawable of every dialog created
        // while it is set.
        if (DialogConfig.progressDrawable != null) {
            progressBar.setIndeterminateDrawable(DialogConfig.progressDrawable);
        }

        setTextOrHide(titleView, titleText);
        setTextOrHide(contentView, contentText);
        setTextOrHide(confirmButton, confirmText);
        setTextOrHide(cancelButton, cancelText);
        // Applies the constructor's initialState. Passing 1 starts the success animation as the
        // dialog is created.
        setState(state);
    }

    @Override
    protected void onStart() {
        startShowAnimation();
    }

    /**
     * Receives button clicks with action 32 for cancel and 16 for confirm.
     */
    public interface OnButtonClickListener {
        void onButtonClick(EasyDialog easyDialog, int action);
    }
}
