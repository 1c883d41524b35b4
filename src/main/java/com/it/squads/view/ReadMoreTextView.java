/*
 * Keeps the text given to setText in fullText and renders a trimmed or full copy of it through
 * show. A clickable span flips collapsed and renders again, and every setText call starts
 * collapsed. Texts no longer than trimLength, and any text when trimLength is zero or less, are
 * shown unchanged.
 */
package com.it.squads.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.it.squads.R;

/**
 * A TextView that shows only the first rmtv_trimLength characters of a longer text, followed by a
 * "Read more" link; the link shows the whole text, which then ends with a "Read less" link.
 */
public class ReadMoreTextView extends AppCompatTextView {
    private static final String READ_MORE = "Read more";
    private static final String READ_LESS = " Read less";
    private CharSequence fullText;
    private int trimLength;
    private boolean collapsed;

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ReadMoreTextView);
        trimLength = array.getInt(R.styleable.ReadMoreTextView_rmtv_trimLength, 240);
        array.recycle();
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
        // fullText has no initializer, so it still holds what the TextView constructor passed to
        // setText while trimLength was 0 and the text was shown whole. Setting it again applies
        // the trim length just read.
        setText(fullText);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        fullText = text;
        collapsed = true;
        show(type);
    }

    private void show(BufferType type) {
        if (trimLength <= 0 || fullText == null || fullText.length() <= trimLength) {
            super.setText(fullText, type);
            return;
        }
        // With trimLength 240 and a 300-character text, the collapsed form is 240 characters plus
        // "... Read more", and the expanded form is all 300 plus " Read less". Only the appended
        // words carry the span.
        SpannableStringBuilder shown = new SpannableStringBuilder(collapsed ? fullText.subSequence(0, trimLength) : fullText);
        if (collapsed) shown.append("... ");
        int start = shown.length();
        shown.append(collapsed ? READ_MORE : READ_LESS);
        shown.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                collapsed = !collapsed;
                show(BufferType.SPANNABLE);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(getCurrentTextColor());
                paint.setFakeBoldText(true);
            }
        }, start, shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.setText(shown, BufferType.SPANNABLE);
    }
}
