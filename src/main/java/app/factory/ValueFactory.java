package app.factory;

import core.CoreProps;
import props.RenderProps;
import render.RenderConfig;
import render.SpanFactory;
import spans.CodeSpan;
import spans.LinkSpan;

public final class ValueFactory implements SpanFactory {

    /**
     * 0 builds a CodeSpan; any other value builds a LinkSpan from LINK_DESTINATION and the
     * config's link resolver.
     */
    public final int kind;

    public ValueFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object create(RenderConfig renderContext, RenderProps xmlElement) {
        switch (kind) {
            case 0: {
                return new CodeSpan(renderContext.theme);
            }
            default: {
                return new LinkSpan(renderContext.theme, CoreProps.LINK_DESTINATION.get(xmlElement),
                        renderContext.linkResolver);
            }
        }
    }


}
