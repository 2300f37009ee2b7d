package app.factory;

import core.CoreProps;
import props.RenderProps;
import render.RenderConfig;
import render.SpanFactory;
import spans.HeadingSpan;
import spans.QuoteSpan;

public final class ElementFactory implements SpanFactory {

    /**
     * 0 builds a QuoteSpan; any other value builds a HeadingSpan at the element's HEADING_LEVEL.
     */
    public final int kind;

    public ElementFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object create(RenderConfig renderContext, RenderProps xmlElement) {
        switch (kind) {
            case 0: {
                return new QuoteSpan(renderContext.theme);
            }
            default: {
                return new HeadingSpan(renderContext.theme, CoreProps.HEADING_LEVEL.get(xmlElement).intValue());
            }
        }
    }

}
