/*
 * Span factory whose constructor kind chooses between a block quote span and a heading span, both
 * built from the configuration's theme.
 */
package app.factory;

import io.noties.markwon.core.CoreProps;
import io.noties.markwon.RenderProps;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.spans.HeadingSpan;
import io.noties.markwon.core.spans.BlockQuoteSpan;

public final class ElementFactory implements SpanFactory {

    /**
     * 0 builds a BlockQuoteSpan; any other value builds a HeadingSpan at the element's HEADING_LEVEL.
     */
    public final int kind;

    public ElementFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object getSpans(MarkwonConfiguration configuration, RenderProps props) {
        switch (kind) {
            case 0: {
                return new BlockQuoteSpan(configuration.theme);
            }
            default: {
                // The level is read from the props on each call, so one instance serves every
                // heading level.
                return new HeadingSpan(configuration.theme, CoreProps.HEADING_LEVEL.get(props).intValue());
            }
        }
    }

}
