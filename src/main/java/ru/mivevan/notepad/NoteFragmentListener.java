/*
 * Wraps a NoteFragment as a UiUtils.NoteCallback, declaring no methods of its own.
 */
package ru.mivevan.notepad;

public final class NoteFragmentListener implements UiUtils.NoteCallback {
    public final NoteFragment fragment;

    public NoteFragmentListener(NoteFragment fragment) {
        this.fragment = fragment;
    }
}
