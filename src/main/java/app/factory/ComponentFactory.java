package app.factory;

import java.util.Map;

import core.Theme;
import images.AsyncImage;
import images.ImageSize;
import images.ImageSpan;
import props.RenderProps;
import render.Prop;
import render.RenderConfig;
import render.SpanFactory;
import spans.CodeBlockSpan;
import spans.EmphasisSpan;

public final class ComponentFactory implements SpanFactory {

    /**
     * 0 builds a code block span, 1 an emphasis span, and any other value an image span.
     */
    public final int kind;

    public ComponentFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object create(RenderConfig renderContext, RenderProps xmlElement) {
        switch (kind) {
            case 0: {
                Theme theme = renderContext.theme;
                return new CodeBlockSpan(theme);
            }
            case 1: {
                return new EmphasisSpan(0);
            }
            default: {
                Theme theme = renderContext.theme;
                String data = (String) android.support.v4.media.b_2.a.get(xmlElement);
                android.support.v4.media.c_2 imageLoader = renderContext.imageLoader;
                android.support.v4.media.c_2 imageSizeResolver = renderContext.imageSizeResolver;
                Prop sizeProp = android.support.v4.media.b_2.c;
                // The size is read straight from the values map, so an absent size is passed on as
                // null.
                ImageSize imageSize = (ImageSize) ((Map) xmlElement.values).get(sizeProp);
                AsyncImage image = new AsyncImage(data, imageLoader, imageSizeResolver, imageSize);
                Prop checkProp = android.support.v4.media.b_2.b;
                Object defaultValue = Boolean.FALSE;
                Object value = ((Map) xmlElement.values).get(checkProp);
                // An absent flag falls back to false; only a stored Boolean passes this cast.
                boolean checked = (Boolean) (value != null ? value : defaultValue);
                return new ImageSpan(theme, image, checked);
            }
        }
    }


}
