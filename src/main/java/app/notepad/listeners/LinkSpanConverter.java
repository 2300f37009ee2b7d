package app.notepad.listeners;

import android.text.style.URLSpan;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.ImageProps;

/** Adds a URLSpan to the spans of the wrapped factory */
public final class LinkSpanConverter implements SpanFactory {

    public final SpanFactory delegate;

    public LinkSpanConverter(SpanFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns two spans: whatever the delegate produces, then a URLSpan built from the image
     * destination in props.
     */
    @Override
    public Object getSpans(MarkwonConfiguration configuration, RenderProps props) {
        return new Object[] {
                this.delegate.getSpans(configuration, props),
                new URLSpan(ImageProps.DESTINATION.require(props))
        };
    }
}
