/*
 * Builds a font-size picker with a sample line, a seek bar and a percent label. The seek bar
 * position maps to a ratio as (progress + 10) * 0.05, and every move redraws the sample at that
 * ratio. The ratio field is overwritten and reported only when OK is pressed, through
 * FontSizeConfirmListener. Callers set ratio, listener and the texts before the dialog is created,
 * since onCreateDialog reads them.
 */
package ru.mivevan.notepad;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class FontSizeDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
    public interface FontSizeRatioListener {
        void onRatioChanged(float ratio);
    }

    public SeekBar sizeSeekBar;
    public TextView sampleText;
    public TextView percentText;
    /**
     * Pixels per dp, read in onCreateDialog and used to size the preview in pixels.
     */
    public float density;

    public String sampleString = "Sample text";
    public String titleText = "Font Size";
    /**
     * Starting ratio for the seek bar; after OK it holds the confirmed ratio.
     */
    public float ratio = 1.0F;
    public FontSizeRatioListener listener = null;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity context = requireActivity();
        density = getResources().getDisplayMetrics().density;
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        sampleText = new TextView(context);
        sampleText.setText(sampleString);
        sampleText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        sampleText.setSingleLine();
        container.addView(sampleText);
        LinearLayout.LayoutParams sampleParams = (LinearLayout.LayoutParams) sampleText.getLayoutParams();
        // Tall enough for three times the 18dp base size; for example, density 2 gives 108 px.
        sampleParams.height = (int) (18 * density * 3);
        sampleParams.topMargin = sampleParams.leftMargin = UiUtils.dpToPx(requireActivity(), 16);
        sampleParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        sizeSeekBar = new SeekBar(context);
        // A max of 30 with the +10 offset gives ratios from 0.5 to 2.0 in 5% steps.
        sizeSeekBar.setMax(30);
        // Inverse of the mapping, truncated: ratio 1.0 gives 100 / 5 - 10 = 10, and ratio 1.23
        // gives (int) 24.6 - 10 = 14, which reads back as 1.2.
        sizeSeekBar.setProgress((int) (100.0F * ratio / 5.0F) - 10);
        // The listener is attached after setProgress, so setting the start value does not call
        // updatePreview while percentText does not exist yet.
        sizeSeekBar.setOnSeekBarChangeListener(this);
        container.addView(sizeSeekBar);
        percentText = new TextView(context);
        container.addView(percentText);
        ((LinearLayout.LayoutParams) percentText.getLayoutParams()).leftMargin = UiUtils.dpToPx(requireActivity(), 16);
        // Called directly because no progress callback fired for the starting value.
        updatePreview();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleText);
        builder.setView(container);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new FontSizeConfirmListener(this));
        return builder.create();
    }
    public final void updatePreview() {
        float newRatio = (sizeSeekBar.getProgress() + 10.0F) * 0.05F;
        // For example, progress 20 gives ratio 1.5 and the label "150%".
        percentText.setText(Integer.toString((int) (100.0F * newRatio)) + "%");
        // The 18dp base size in pixels times the ratio; ratio 1.5 at density 2 gives 54 px.
        sampleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newRatio * density * 18.0F);
    }

    // SeekBar.OnSeekBarChangeListener
    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { updatePreview(); }
    @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public final void onStopTrackingTouch(SeekBar seekBar) {}
}
