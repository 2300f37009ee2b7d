package app.notepad.listeners;

import android.content.DialogInterface;

public final class CharsetDialogClickListener implements DialogInterface.OnClickListener {
    public final CharsetDialogFragment owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CharsetDialogFragment charsetDialogFragment = this.owner;
        DialogInterface.OnClickListener onClickListener = charsetDialogFragment.clickListener;
        // Forwards the tapped index, a position in charsetNames, with the owner's dialog; it does
        // nothing when no listener is set.
        if (onClickListener != null)
            onClickListener.onClick(charsetDialogFragment.getDialog(), which);
    }

    public CharsetDialogClickListener(CharsetDialogFragment charsetDialogFragment) {
        this.owner = charsetDialogFragment;
    }
}
