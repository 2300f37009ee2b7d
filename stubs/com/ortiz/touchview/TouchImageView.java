// Stand-in for com.ortiz.touchview.TouchImageView (MikeOrtiz/TouchImageView, not served by the
// registries here): a plain ImageView that the layout can inflate; the app only sets its bitmap.
// It has no pinch-zoom.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
