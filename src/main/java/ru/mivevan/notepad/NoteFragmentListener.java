package ru.mivevan.notepad;

/**
 * Inserts a Markdown table of the chosen size (an empty header row, the separator row and the
 * body rows) at the cursor of the note.
 */
public final class NoteFragmentListener implements UiUtils.NoteCallback {
    public final NoteFragment fragment;

    public NoteFragmentListener(NoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTableSize(int rows, int columns) {
        StringBuilder table = new StringBuilder("\n");
        for (int line = 0; line < rows + 2; line++) {
            for (int column = 0; column < columns; column++)
                table.append(line == 1 ? "|---" : "|   ");
            table.append("|\n");
        }
        fragment.noteEdit.getText().insert(fragment.noteEdit.getSelectionStart(), table);
    }
}
