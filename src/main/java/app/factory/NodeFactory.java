package app.factory;

import props.RenderProps;
import render.RenderConfig;
import render.SpanFactory;
import spans.StrongSpan;
import spans.ThematicBreakSpan;

public final class NodeFactory implements SpanFactory {

    /**
     * 0 builds a StrongSpan; any other value builds a ThematicBreakSpan with the config's theme.
     */
    public final int kind;

    public NodeFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object create(RenderConfig renderContext, RenderProps xmlElement) {
        switch (kind) {
            case 0: {
                return new StrongSpan();
            }
            default: {
                return new ThematicBreakSpan(renderContext.theme);
            }
        }
    }


}
