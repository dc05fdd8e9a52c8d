/*
 * Stand-in for the ARE rich-text editor's toolbar (com.chinalwb.are), which is not served: a row
 * of bold, italic and underline buttons that style the selected text of the editor it is set to.
 */
package com.chinalwb.are.styles.toolbar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chinalwb.are.AREditText;

/**
 * Only bold, italic and underline here, and each tap adds its span to the selection without taking
 * one away. The ARE library's default toolbar offers many more styles, such as lists, alignment
 * and colours.
 */
public class ARE_ToolbarDefault extends LinearLayout {
    private AREditText editor;

    public ARE_ToolbarDefault(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        addButton("B", () -> new StyleSpan(Typeface.BOLD));
        addButton("I", () -> new StyleSpan(Typeface.ITALIC));
        addButton("U", UnderlineSpan::new);
    }

    public void setEditText(AREditText editor) {
        this.editor = editor;
    }

    private interface SpanFactory {
        Object create();
    }

    private void addButton(String label, SpanFactory factory) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(v -> {
            if (editor == null || editor.getText() == null) {
                return;
            }
            int start = editor.getSelectionStart();
            int end = editor.getSelectionEnd();
            if (start < end) {
                editor.getText().setSpan(factory.create(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        });
        addView(button);
    }
}
