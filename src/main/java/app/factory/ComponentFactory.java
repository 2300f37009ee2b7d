/*
 * Returns one of three spans, chosen by the kind fixed at construction: a code block span, an
 * emphasis span, or an image span. For images it reads the destination, size and
 * replacement-text-is-link flag from the props. It wraps the destination in an AsyncDrawable with
 * the configuration's loader and size resolver.
 */
package app.factory;

import java.util.Map;

import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolver;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.RenderProps;
import io.noties.markwon.Prop;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.spans.CodeBlockSpan;
import io.noties.markwon.core.spans.EmphasisSpan;

public final class ComponentFactory implements SpanFactory {

    /**
     * 0 gives a CodeBlockSpan, 1 an EmphasisSpan, and any other value an AsyncDrawableSpan.
     */
    public final int kind;

    public ComponentFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object getSpans(MarkwonConfiguration configuration, RenderProps props) {
        switch (kind) {
            case 0: {
                MarkwonTheme theme = configuration.theme;
                return new CodeBlockSpan(theme);
            }
            case 1: {
                return new EmphasisSpan(0);
            }
            default: {
                MarkwonTheme theme = configuration.theme;
                String data = ImageProps.DESTINATION.get(props);
                AsyncDrawableLoader imageLoader = configuration.asyncDrawableLoader;
                ImageSizeResolver imageSizeResolver = configuration.imageSizeResolver;
                Prop sizeProp = ImageProps.IMAGE_SIZE;
                // Reads the raw values map directly; a missing size gives null, which is passed to
                // AsyncDrawable unchanged.
                ImageSize imageSize = (ImageSize) ((Map) props.values).get(sizeProp);
                AsyncDrawable image = new AsyncDrawable(data, imageLoader, imageSizeResolver, imageSize);
                Prop checkProp = ImageProps.REPLACEMENT_TEXT_IS_LINK;
                Object defaultValue = Boolean.FALSE;
                Object value = ((Map) props.values).get(checkProp);
                // A missing REPLACEMENT_TEXT_IS_LINK entry counts as false; a stored true is
                // passed on as true.
                boolean checked = (Boolean) (value != null ? value : defaultValue);
                return new AsyncDrawableSpan(theme, image, checked);
            }
        }
    }


}
