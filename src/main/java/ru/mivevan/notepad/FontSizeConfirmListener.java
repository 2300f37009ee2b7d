/*
 * Handles OK in the font-size dialog: it turns the seek bar position into a ratio, stores the
 * ratio on the dialog, notifies the dialog's listener if one is set, then dismisses.
 */
package ru.mivevan.notepad;

import android.content.DialogInterface;

public final class FontSizeConfirmListener implements DialogInterface.OnClickListener {

    public final FontSizeDialog dialog;

    public FontSizeConfirmListener(FontSizeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Progress 0..30 maps to ratios 0.5..2.0; for example, progress 10 gives (10 + 10) * 0.05
        // = 1.0.
        this.dialog.ratio = (this.dialog.sizeSeekBar.getProgress() + 10.0F) * 0.05F;
        if (this.dialog.listener != null) {
            this.dialog.listener.onRatioChanged(this.dialog.ratio);
        }
        dialog.dismiss();
    }
}
