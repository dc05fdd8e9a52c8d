/*
 * Stand-in for the ARE rich-text editor (com.chinalwb.are), which is not served: an editable text
 * field whose text, with its bold, italic and underline spans, comes back as HTML.
 */
package com.chinalwb.are;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class AREditText extends AppCompatEditText {
    public AREditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getHtml() {
        return Html.toHtml(getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
    }
}
