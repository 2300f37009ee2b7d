package ru.mivevan.notepad;

/**
 * Host operations handed to helpers such as App.renameItem.
 */
public interface SelectionActions {
    boolean hasChanges();
    void setText(String text);
    boolean isChecked(int position);
    boolean isEditable();
    void finish();
    boolean isEmptyNote();
}
