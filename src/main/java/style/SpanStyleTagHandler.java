/*
 * Turns the style attribute of an HTML span tag into Android text and background colour spans.
 * SpanStyle does the parsing, and this handler adds one span for each colour it found.
 */
package style;

import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.html.HtmlTag;
import io.noties.markwon.html.tag.SimpleTagHandler;

/**
 * Renders the span tags the colour picker writes (see SpanStyle) as text and background colour.
 */
public final class SpanStyleTagHandler extends SimpleTagHandler {

    @Override
    public Object getSpans(MarkwonConfiguration configuration, RenderProps renderProps, HtmlTag tag) {
        String css = tag.attributes().get("style");
        // With no style attribute, the tag adds no spans.
        if (css == null)
            return null;
        SpanStyle style = new SpanStyle(css);
        ArrayList<Object> spans = new ArrayList<>(2);
        if (style.foreground != -1)
            spans.add(new ForegroundColorSpan(style.foreground));
        if (style.background != -1)
            spans.add(new BackgroundColorSpan(style.background));
        // Returns an empty array when no colour is set. For example, "font-weight:bold" yields no
        // spans.
        return spans.toArray();
    }

    @Override
    public Collection<String> supportedTags() {
        return Collections.singleton("span");
    }
}
