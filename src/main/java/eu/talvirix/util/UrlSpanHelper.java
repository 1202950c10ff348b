/*
 * Replaces each URLSpan in a TextView's text with a subclass that draws links without an
 * underline, keeping each span's URL and range. The text must already be a Spannable, or the cast
 * throws ClassCastException.
 */
package eu.talvirix.util;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

public class UrlSpanHelper {
    private static final String tag = UrlSpanHelper.class.getSimpleName();

    public static void replaceUrlSpans(TextView textView) {
        Spannable spannable = (Spannable) textView.getText();
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            spannable.setSpan(new PlainUrlSpan(span.getURL()), start, end, 0);
        }
        textView.setText(spannable);
    }

    @SuppressLint("ParcelCreator")
    private static class PlainUrlSpan extends URLSpan {
        public PlainUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Cleared after super has applied the link colour and underline, so the colour stays
            // and only the underline goes.
            ds.setUnderlineText(false);
        }

    }
}
