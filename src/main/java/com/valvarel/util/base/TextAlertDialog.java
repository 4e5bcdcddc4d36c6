/*
 * Wraps an AppCompat AlertDialog around the dialog_text layout and offers chained setters for the
 * title, HTML content, confirm text, an edit field or a custom view. build() must run first,
 * because it inflates the layout and creates the dialog. Every other method uses the fields it
 * fills, so calling them earlier throws NullPointerException. The cancel view and touches outside
 * the dialog close it. The confirm view gets no listener here, so callers attach one through
 * getSureView().
 */
package com.valvarel.util.base;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;

public class TextAlertDialog implements View.OnClickListener{

    /**
     * Only the constructor and build() use this, for inflation and the dialog builder.
     */
    private Context context;
    private AlertDialog dialog;
    private LinearLayout contentLayout;
    private TextView titleView;
    private TextView contentView;
    private EditText editText;
    private TextView sureView;
    private TextView cancelView;


    public TextAlertDialog(Context context) {
        this.context = context;
    }

    public TextAlertDialog build() {
        contentLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.dialog_text, null);
        titleView = (TextView)contentLayout.findViewById(R.id.alert_title);
        cancelView = (TextView)contentLayout.findViewById(R.id.alert_cancel);
        sureView = (TextView)contentLayout.findViewById(R.id.alert_sure);
        contentView = (TextView)contentLayout.findViewById(R.id.alert_content);
        editText = (EditText)contentLayout.findViewById(R.id.alert_edit);
        cancelView.setOnClickListener(this);
        dialog = new AlertDialog.Builder(context)
                .setView(contentLayout)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        return this;
    }

    public TextAlertDialog addView(View view) {
        contentView.setVisibility(View.GONE);
        // Inserts the view at child index 1, right after the first child, and hides the text
        // content so the new view takes its place.
        contentLayout.addView(view,1);
        return this;
    }

    public TextAlertDialog setContent(String content) {
        // Content is parsed as HTML, so tags such as <b> are rendered and a literal "<" or "&"
        // must be escaped.
        contentView.setText(Html.fromHtml(content));
        return this;
    }

    /**
     * Swaps the text content for the input field; the typed text is read through getEditText().
     */
    public TextAlertDialog showEdit() {
        editText.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        return this;
    }

    public TextAlertDialog setSureText(String sure) {
        // Makes the confirm view visible and renders its label as HTML; clicks on it are not
        // handled by this class.
        sureView.setVisibility(View.VISIBLE);
        sureView.setText(Html.fromHtml(sure));
        return this;
    }

    public EditText getEditText() {
        return editText;
    }

    public TextAlertDialog setTitle(String title) {
        // Unlike the content and the confirm label, the title is set as plain text.
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
        return this;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public TextView getCancelView() {
        return cancelView;
    }

    public TextView getSureView() {
        return sureView;
    }

    public TextView getContentView() {
        return contentView;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
