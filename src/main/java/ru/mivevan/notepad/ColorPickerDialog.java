/*
 * Shows a dialog with a four-column grid of round colour swatches, one per entry in colors, each
 * drawing itself from its Integer tag. Callers set title, colors (setColors keeps selectedIndex in
 * range) and, for a neutral button, message and buttonListener before show, which does nothing
 * while colors is null. Each swatch passes the dialog itself to a DispatchClickListener and a
 * TouchHighlightListener. Its drawing reads selectedIndex for the check mark and selectedView for
 * a darkened overlay. dismiss closes the dialog and clears the reference.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import app.notepad.listeners.DispatchClickListener;
import app.notepad.listeners.TouchHighlightListener;

public final class ColorPickerDialog {

    public String title;
    public CharSequence message = "";

    /**
     * Index into colors whose colour gets the check mark; a negative value marks none.
     */
    public int selectedIndex;
    /**
     * Swatch drawn with a translucent black overlay.
     */
    public View selectedView;

    /**
     * Listener for the neutral button, which exists only when message is not empty.
     */
    public DialogInterface.OnClickListener buttonListener;

    public int[] colors;

    public AlertDialog dialog;
    public GridLayout grid;

    public ColorSelectListener selectListener;

    public final void show(final Context context) {
        if (colors == null) return;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        ThemeHelper.isNightMode(context);

        int columnCount = 4;
        int cellSizeDp = 62;
        // Screens wider than 480 px get 64 dp cells instead of 62 dp.
        if (metrics.widthPixels > 480) cellSizeDp = 64;

        final int cell = UiUtils.dpToPx(context, cellSizeDp);
        // Padding insets each circle and also sets the check mark size and the dialog margins.
        final int padding = UiUtils.dpToPx(context, 8);

        grid = new GridLayout(context);
        grid.setColumnCount(columnCount);

        for (int i = 0; i < colors.length; i++) {
            View swatch = new View(context) {
                @Override
                public final void onDraw(Canvas canvas) {
                    // The tag holds the swatch's position, so one drawing routine serves every
                    // swatch.
                    int index = (int) getTag();
                    int currentColor = colors[index];

                    boolean hasBorder = (currentColor == Color.WHITE || currentColor == Color.BLACK);

                    Paint paint = new Paint();
                    paint.setColor(currentColor);
                    paint.setAntiAlias(true);

                    RectF rect = new RectF(padding, padding, cell - padding, cell - padding);

                    // White and black are drawn as a grey ring rather than a filled circle. The
                    // style goes back to FILL so the selection overlay below is filled.
                    if (hasBorder) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(0x7F888888);
                        paint.setStrokeWidth(UiUtils.dpToPx(context, 2));
                        canvas.drawOval(rect, paint);
                        paint.setStyle(Paint.Style.FILL);
                    } else {
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawOval(rect, paint);
                    }

                    if (this == selectedView) {
                        paint.setColor(0x7F000000);
                        canvas.drawOval(rect, paint);
                    }

                    // Colours are compared, not positions, so every swatch with the selected
                    // colour is marked. With no selection the colour compared is 0, which matches
                    // a fully transparent swatch.
                    int selectedColor = selectedIndex >= 0 ? colors[selectedIndex] : 0;
                    if (currentColor == selectedColor) {
                        Rect bounds = new Rect();
                        String mark = "\u2713";

                        double whiteContrast = ColorUtils.calculateContrast(Color.WHITE, currentColor);
                        double blackContrast = ColorUtils.calculateContrast(Color.BLACK, currentColor);

                        // The check mark is black only when black is much more readable than white
                        boolean useBlack = blackContrast - whiteContrast > 5.2;
                        paint.setColor(useBlack ? Color.BLACK : Color.WHITE);

                        // With padding at 8 dp the mark is 24 dp high.
                        paint.setTextSize(padding * 3);
                        paint.getTextBounds(mark, 0, 1, bounds);

                        Rect position = new Rect();
                        // x is the circle centre minus half the glyph width; y is the baseline,
                        // placed half the glyph height below centre so the glyph sits roughly
                        // centred.
                        position.left = (int) rect.centerX() - bounds.width() / 2;
                        position.top = (int) rect.centerY() + bounds.height() / 2;

                        canvas.drawText(mark, position.left, position.top, paint);
                    }

                }
            };

            swatch.setTag(new Integer(i));
            swatch.setOnClickListener(new DispatchClickListener(this, 0));
            swatch.setOnTouchListener(new TouchHighlightListener(this));

            // E.g. swatch 6 lands in row 1, column 2.
            int rowIndex = i / columnCount;
            int columnIndex = i - rowIndex * columnCount;

            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(rowIndex), GridLayout.spec(columnIndex));

            grid.addView(swatch, params);
            // Each cell is fixed to cell by cell pixels after it is added.
            swatch.getLayoutParams().height = cell;
            swatch.getLayoutParams().width = cell;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);

        // The scroll view lets long palettes scroll inside the dialog.
        android.widget.ScrollView scrollView = new android.widget.ScrollView(context);
        scrollView.addView(grid);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(scrollView);

        dialogBuilder.setView(container);
        // The scroll view's params are LinearLayout params because container now holds it; it is
        // centred and wraps the grid.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        int spacing;
        // Wide screens get 4 dp above and below and 32 dp at the sides; others get 2 dp and 16 dp.
        if (metrics.widthPixels > 480) {
            spacing = padding / 2;
        } else {
            spacing = padding / 4;
        }

        layoutParams.topMargin = spacing;
        layoutParams.bottomMargin = spacing;
        layoutParams.rightMargin = spacing * 8;
        layoutParams.leftMargin = spacing * 8;

        if (message.length() > 0) {
            dialogBuilder.setNeutralButton(message, buttonListener);
        }

        // Cancel has no listener, so it only closes the dialog.
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);

        dialog = dialogBuilder.create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the reference keeps a second dismiss from acting on the closed dialog.
            dialog = null;
        }
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        // A selection past the end falls back to 0, e.g. index 10 with 8 colours; a negative one
        // stays as no selection.
        if (selectedIndex >= colors.length) selectedIndex = 0;
    }

    public interface ColorSelectListener {
        void onColorSelected(ColorPickerDialog dialog, int color, int index);
    }
}
