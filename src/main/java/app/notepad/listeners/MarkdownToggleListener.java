/*
 * Dialog listener that, on the positive button, puts back the saved title and note text, flips
 * edit mode unless autoEdit is set, renders Markdown where it applies, and clears the dirty flag
 * and undo history; other buttons do nothing.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

import ru.mivevan.notepad.NoteFragment;

public final class MarkdownToggleListener implements DialogInterface.OnClickListener {
    public final NoteFragment fragment;

    public MarkdownToggleListener(NoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.titleEdit.setText(fragment.savedTitle);
            // With autoEdit set, editMode, the editable states and the keyboard stay as they are.
            if (!fragment.autoEdit) {
                fragment.editMode = !fragment.editMode;
                fragment.updateSaveIcon();
                fragment.setEditable(fragment.noteEdit, !fragment.editMode);
                fragment.setEditable(fragment.titleEdit, !fragment.editMode);
                fragment.toggleKeyboard(fragment.editMode);
            }
            fragment.extension = fragment.getCurrentExtension();
            // Rendering needs a .md extension in any letter case, with editMode and autoEdit both
            // false; every other case restores the raw noteText.
            if (fragment.extension.equalsIgnoreCase(".md") && !fragment.editMode && !fragment.autoEdit)
                fragment.renderMarkdown();
            else fragment.noteEdit.setText(fragment.noteText);
            fragment.setDirty(false);
            fragment.clearUndoHistory();
        }
    }
}
