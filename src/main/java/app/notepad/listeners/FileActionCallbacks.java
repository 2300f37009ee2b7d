package app.notepad.listeners;

import ru.mivevan.notepad.SelectionActions;

import storage.Note;

/** Notifies hosting activities on some events that occurred inside fragment */
public interface FileActionCallbacks {
    void onFolderChanged(Note folder);

    void addNote();

    /** Called when user selected the note in list fragment */
    void onFileSelected(Note file);

    /**
     * Receives the actions of the folder just opened.
     */
    void onFolderOpened(SelectionActions actions);
}
