/*
 * Span factory: kind 0 returns an inline code span themed from the configuration; any other kind
 * returns a link span to the LINK_DESTINATION prop, resolved through the configuration's link
 * resolver.
 */
package app.factory;

import io.noties.markwon.core.CoreProps;
import io.noties.markwon.RenderProps;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.spans.CodeSpan;
import io.noties.markwon.core.spans.LinkSpan;

public final class ValueFactory implements SpanFactory {

    /**
     * 0 selects CodeSpan; any other value selects LinkSpan.
     */
    public final int kind;

    public ValueFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object getSpans(MarkwonConfiguration configuration, RenderProps props) {
        switch (kind) {
            case 0: {
                return new CodeSpan(configuration.theme);
            }
            default: {
                // The destination is read from the props on each call, so one instance serves
                // every link.
                return new LinkSpan(configuration.theme, CoreProps.LINK_DESTINATION.get(props),
                        configuration.linkResolver);
            }
        }
    }


}
