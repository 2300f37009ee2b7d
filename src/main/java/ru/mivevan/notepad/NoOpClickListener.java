/*
 * Dialog button listener that does nothing, so the click only has the dialog's own default effect.
 */
package ru.mivevan.notepad;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener() {}

    @Override
    public void onClick(DialogInterface dialog, int id) {}
}
