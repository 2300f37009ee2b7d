/*
 * Records each edit of a TextView as an entry in a list with a cursor, using a TextWatcher that
 * the constructor attaches. beforeTextChanged keeps the text that is about to be replaced, and
 * onTextChanged pairs it with the new text at the same offset. Setting ignoreChanges suppresses
 * recording, and canUndo reports whether any recorded change lies before the cursor.
 */
package app.notepad.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.LinkedList;

public final class UndoManager {

    public UndoStack history;
    /**
     * When true, both watcher callbacks return early, so edits made while it is set are not
     * recorded.
     */
    public boolean ignoreChanges = false;
    public TextView textView;

    public final class TextChange {
        public final CharSequence removedText;
        public final CharSequence insertedText;
        /**
         * position is the start offset of the edit; removedText is what stood there before, and
         * insertedText is what replaced it.
         */
        public final int position;

        public TextChange(int position, CharSequence removedText, CharSequence insertedText) {
            this.position = position;
            this.removedText = removedText;
            this.insertedText = insertedText;
        }
    }

    public final class UndoStack {
        public final LinkedList<TextChange> changes = new LinkedList<>();
        /**
         * Counts the entries in front of it; entries at this index and beyond are dropped when a
         * new edit is recorded.
         */
        public int cursor = 0;
    }

    public final class UndoWatcher implements TextWatcher {
        public CharSequence previousText;

        UndoWatcher() {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (ignoreChanges)
                return;
            // Saved here because the replaced characters are already gone by the time
            // onTextChanged runs.
            previousText = s.subSequence(start, start + count);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (ignoreChanges)
                return;
            CharSequence newText = s.subSequence(start, start + count);
            TextChange textChangeEntity = new TextChange(start, previousText, newText);
            // Recording an edit first removes all entries past the cursor. For example, with 5
            // changes and cursor 3, two entries are removed and the new one is added, leaving 4
            // changes and cursor 4.
            while (history.changes.size() > history.cursor)
                history.changes.removeLast();
            history.changes.add(textChangeEntity);
            history.cursor++;
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    public UndoManager(TextView textView) {
        this.textView = textView;
        history = new UndoStack();
        // Recording starts with the next edit after construction; the view's initial text is not
        // stored as a change.
        textView.addTextChangedListener(new UndoWatcher());
    }

    public boolean canUndo() {
        return history.cursor > 0;
    }

}
