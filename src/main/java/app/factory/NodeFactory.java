/*
 * Span factory that returns a new strong emphasis span or a thematic break span on each call,
 * chosen by the constructor kind; only the break uses the configuration's theme.
 */
package app.factory;

import io.noties.markwon.RenderProps;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.spans.StrongEmphasisSpan;
import io.noties.markwon.core.spans.ThematicBreakSpan;

public final class NodeFactory implements SpanFactory {

    /**
     * 0 builds a StrongEmphasisSpan; any other value builds a ThematicBreakSpan with the config's theme.
     */
    public final int kind;

    public NodeFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object getSpans(MarkwonConfiguration configuration, RenderProps props) {
        switch (kind) {
            case 0: {
                // StrongEmphasisSpan takes no arguments, so configuration and props are ignored
                // for this kind.
                return new StrongEmphasisSpan();
            }
            default: {
                return new ThematicBreakSpan(configuration.theme);
            }
        }
    }


}
