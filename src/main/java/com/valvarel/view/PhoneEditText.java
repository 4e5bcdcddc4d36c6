/*
 * A numeric text field that groups a phone number into blocks of three, four and the rest, joined
 * by a single-space separator. The inner watcher reformats the text on every edit and calls
 * setText from inside onTextChanged, which fires the watcher again on the new text. previousLength
 * carries the length between these calls so the watcher can tell typing from deleting. setContent
 * formats a whole number at once, and getContent strips the separators back out.
 */
package com.valvarel.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

public class PhoneEditText extends EditText {

    /**
     * The same string is inserted between blocks and removed again by getContent, so changing it
     * keeps both directions consistent.
     */
    private String separator = " ";

    private OnAfterTextChangedListener afterTextChangedListener;
    /**
     * Zero-based text lengths minus one at which a separator belongs: a length of 4 or 9 triggers
     * formatting, the points just after "123" and "123 4567".
     */
    private ArrayList<Integer> separatorPositions = new ArrayList<Integer>();
    /**
     * Text length seen after the previous change; zero means nothing has been recorded yet.
     */
    private int previousLength = 0;

    /**
     * Eleven digits plus the two separators of the 3-4-4 grouping.
     */
    private int maxLength = 13;

    public PhoneEditText(Context context) {
        super(context);
        initView();
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView(){
        // Numeric input keeps the keyboard to digits, so the only non-digit the watcher expects is
        // its own separator.
        setInputType(InputType.TYPE_CLASS_NUMBER);
        initSeparatorPositions();
        addTextChangedListener(new PhoneTextWatcher());
    }

    private void initSeparatorPositions() {
        separatorPositions.add(3);
        separatorPositions.add(8);
    }

    public String getContent() {
        // Removes every separator so callers get the bare digits, e.g. "138 1234 5678" gives
        // "13812345678".
        return getText().toString().trim().replace(separator, "");
    }

    public void setAfterTextChangedListener(OnAfterTextChangedListener listener) {
        this.afterTextChangedListener = listener;
    }

    /**
     * Expects bare digits: "13812345678" becomes "138 1234 5678", and "13812" becomes "138 12".
     * Shorter input is set unchanged, and null or empty input leaves the field as it is.
     */
    public void setContent(String mobile) {
        if(!TextUtils.isEmpty(mobile)) {
            if(mobile.length() >= 7) {
                mobile = new StringBuilder().append(mobile.substring(0, 3)).append(separator).append(mobile.substring(3, 7)).append(separator).append(mobile.substring(7, mobile.length())).toString();
            } else if (mobile.length() >= 3){
                mobile = new StringBuilder().append(mobile.substring(0, 3)).append(separator).append(mobile.substring(3, mobile.length())).toString();
            }
            setText(mobile);
            // Moves the cursor to the end, since setText would otherwise leave it at the start.
            setSelection(getText().length());
        }
    }

    public interface OnAfterTextChangedListener {
        void onAfterTextChanged(Editable s);
    }

    private class PhoneTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text that grows past 13 characters is trimmed back by one below, which re-enters
            // this method with an acceptable length.
            if (s.length() <= maxLength) {
                // Seeds the baseline on the first change from an empty field, so that change
                // counts as neither growth nor shrinkage.
                if (previousLength == 0) {
                    previousLength = s.length();
                }

                if (separatorPositions.contains(s.length() - 1)) {
                    if (s.length() >= previousLength) {
                        // Typing "1234" becomes "123 4". The nested call then sees length 5, which
                        // is not a trigger, so it does not recurse further.
                        if (previousLength < s.length()) {
                            // Typing: insert the separator before the last character
                            s = new StringBuilder(s.toString().substring(0, s.length() - 1)).append(separator).append(s.toString().substring(s.length() - 1)).toString();
                            setText(s.toString());
                        }
                    } else {
                        // Deleting: drop the trailing separator as well
                        s = new StringBuilder(s.toString().substring(0, s.length() - 1)).toString();
                        setText(s.toString());
                    }
                }
            } else {
                // Over the maximum length: drop the last character
                s = new StringBuilder(s.toString().substring(0, s.length() - 1)).toString();
                setText(s.toString());
            }
            setSelection(getText().length());
            // Records the final length so the next call can compare against it.
            previousLength = s.length();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Forwards the final Editable only when a listener has been registered.
            if (afterTextChangedListener != null) {
                afterTextChangedListener.onAfterTextChanged(s);
            }
        }
    }
}
