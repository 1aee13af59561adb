package com.alnomex.evgenie.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.alnomex.evgenie.app.R;

public class EvEditText extends EditText {

    private boolean editable = true;

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attribute set
     */
    public EvEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attribute set
     * @param defStyle The default style
     */
    public EvEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attribute set
     * @param initialStyle The initial style
     * @param defStyle The default style
     */
    @TargetApi(21) // Lollipop
    public EvEditText(final Context context, final AttributeSet attrs, final int initialStyle, final int defStyle) {
        super(context, attrs, initialStyle, defStyle);
    }

    /**
     * Constructor
     *
     * @param context The context
     */
    public EvEditText(final Context context) {
        this(context, null);
    }

    /**
     * Sets whether the text can be edited or not
     * @param enabled Whether to enable editing or not
     */
    public final void setEditable(final boolean enabled) {
        // Each branch runs only when the state actually changes, so repeated calls do nothing.
        if (enabled) {
            if (!this.editable) {
                this.setRawInputType(InputType.TYPE_CLASS_TEXT);
                this.setFocusable(true);
                this.setCursorVisible(true);
                this.setFocusableInTouchMode(true);
                this.setBackgroundResource(R.drawable.appbluetheme_edit_text_holo_light);

                final String text = this.getText().toString();
                // The text is cleared and set again, then the cursor is put at the end once
                // editing is back on.
                this.setText("");
                this.setText(text);
                this.setSelection(this.getText().length());
                this.editable = true;
            }
        } else {
            if (this.editable) {
                this.setFocusable(false);
                this.setCursorVisible(false);
                this.setInputType(InputType.TYPE_NULL);
                // The background is removed and spans are cleared, so read-only text shows no edit
                // underline or leftover styling.
                this.setBackgroundResource(0);
                this.getText().clearSpans();
                this.editable = false;
            }
        }
    }
}
