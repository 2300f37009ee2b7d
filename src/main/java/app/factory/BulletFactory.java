package app.factory;

import core.CoreProps;
import props.RenderProps;
import render.RenderConfig;
import render.SpanFactory;
import spans.BulletItemSpan;
import spans.OrderedItemSpan;

public final class BulletFactory implements SpanFactory {

    @Override
    public final Object create(RenderConfig renderContext, RenderProps xmlElement) {
        // Any list item type other than BULLET is rendered as an ordered item.
        if (CoreProps.ListItemType.BULLET == CoreProps.LIST_ITEM_TYPE.get(xmlElement)) {
            int level = CoreProps.BULLET_LEVEL.get(xmlElement).intValue();
            return new BulletItemSpan(renderContext.theme, level);
        } else {
            // number followed by a dot and a no-break space
            final String number = String.valueOf(CoreProps.ORDERED_NUMBER.get(xmlElement)) + ".\u00A0";
            // For ORDERED_NUMBER 3 the marker is "3." followed by a no-break space.
            return new OrderedItemSpan(renderContext.theme, number);
        }
    }


}
