/*
 * Checks how TextViewHtmlUtil turns img tags into emoticon image spans of a given or intrinsic
 * size, and how it colours and links a vote text.
 */
package com.selmelia.weike.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.view.CenteredImageSpan;
import com.selmelia.weike.android.view.textview.CustomURLTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewHtmlUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emoticonTagsWithAKnownIdBecomeImageSpans() {
        TextView tv = new TextView(context);
        // An index equal to the length of Constants.imageNames is one past its end, so this tag
        // gets no image.
        String beyond = "<img src='" + Constants.imageNames.length + "'>";
        // Of these tags only src '1' yields a span; the one past the end, the zero-padded '01' and
        // the other ids do not.
        String text = "hi<img src='1'>" + beyond + "<img src='01'><img src=''><img src='12345678901'>";
        // 14 and 20 are the width and height given to every emoticon drawable.
        TextViewHtmlUtil.setTextByBqImg(context, tv, text, 14, 20);

        Spanned shown = (Spanned) tv.getText();
        CenteredImageSpan[] spans = shown.getSpans(0, shown.length(), CenteredImageSpan.class);
        assertEquals(1, spans.length);
        // The span starts at 2, after "hi", and covers the whole 13-character tag, so it ends at
        // 15.
        assertEquals(2, shown.getSpanStart(spans[0]));
        assertEquals("<img src='1'>".length() + 2, shown.getSpanEnd(spans[0]));
        assertEquals(14, spans[0].getDrawable().getBounds().width());
        assertEquals(20, spans[0].getDrawable().getBounds().height());

        // no size given: the drawable keeps its own
        TextViewHtmlUtil.setTextFinalVersion(context, tv, "<img src='0'>", false);
        shown = (Spanned) tv.getText();
        CenteredImageSpan span = shown.getSpans(0, shown.length(), CenteredImageSpan.class)[0];
        assertEquals(span.getDrawable().getIntrinsicWidth(), span.getDrawable().getBounds().width());
    }

    @Test
    public void voteLabelIsRedWithoutACollapsibleView() {
        CustomURLTextView tv = new CustomURLTextView(context);
        // With no collapsible view, passed as null, the vote label is still coloured red.
        TextViewHtmlUtil.setTextFinalVersionVote(context, null, tv, "[投票]已结束 www.example.com", true);

        Spanned shown = (Spanned) tv.getText();
        ForegroundColorSpan[] spans = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Color.parseColor("#de1c1c"), spans[0].getForegroundColor());
        assertEquals(0, shown.getSpanStart(spans[0]));
        // The red span covers the first seven characters, which is the bracketed label and the
        // status after it.
        assertEquals(7, shown.getSpanEnd(spans[0]));
        assertEquals("http://www.example.com", shown.getSpans(0, shown.length(), URLSpan.class)[0].getURL());
    }
}
