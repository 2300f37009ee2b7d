/*
 * Builds the span for one list item from the render props. A BULLET item gets a BulletListItemSpan
 * at its nesting level; any other item gets an OrderedListItemSpan whose marker is the item
 * number, a dot and a no-break space.
 */
package app.factory;

import io.noties.markwon.core.CoreProps;
import io.noties.markwon.RenderProps;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.spans.BulletListItemSpan;
import io.noties.markwon.core.spans.OrderedListItemSpan;

public final class BulletFactory implements SpanFactory {

    @Override
    public final Object getSpans(MarkwonConfiguration configuration, RenderProps props) {
        // Any type other than BULLET, including an absent one, takes the ordered branch.
        if (CoreProps.ListItemType.BULLET == CoreProps.LIST_ITEM_TYPE.get(props)) {
            int level = CoreProps.BULLET_LIST_ITEM_LEVEL.get(props).intValue();
            return new BulletListItemSpan(configuration.theme, level);
        } else {
            // number followed by a dot and a no-break space
            final String number = String.valueOf(CoreProps.ORDERED_LIST_ITEM_NUMBER.get(props)) + ".\u00A0";
            // For ORDERED_LIST_ITEM_NUMBER 3 the marker is "3." followed by a no-break space.
            return new OrderedListItemSpan(configuration.theme, number);
        }
    }


}
