/*
 * Reacts to edits in the note body. It marks the note dirty, copies the start of the text into the
 * title while titleHidden is set, continues checklist and bullet prefixes after a typed line break
 * and schedules a render. After every change it also linkifies the text.
 */
package app.notepad.listeners;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import ru.mivevan.notepad.NoteFragment;

public final class NoteTextWatcher implements TextWatcher {
    public final NoteFragment fragment;

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Changes made while loadingDepth is nonzero, or outside edit mode, skip all of this,
        // including the render.
        if (fragment.loadingDepth == 0 && fragment.editMode) {
            fragment.setDirty(!fragment.readOnly);
            // Only edits that begin within the first 45 characters can change the derived title.
            // For example, a 100-character body gives a title from its first 45 characters.
            if (fragment.titleHidden && start <= 45) {
                int length = s.length();
                if (length > 45)
                    length = 45;
                fragment.titleEdit.setText(NoteFragment.sanitizeFileName(s.subSequence(0, length).toString()));
                fragment.titleHidden = true;
            }
            // After a line break, continue a checklist or bullet prefix of the previous line
            if (count == 1 && s.length() > 1 && s.charAt(start) == '\n') {
                String currentLineStartText = null;
                int newLineIndex = -1;
                for (int i = start - 1; i >= 0; i--) {
                    if (s.charAt(i) == '\n') {
                        newLineIndex = i;
                        break;
                    }
                }
                int currentLineStartIndex = newLineIndex + 1;
                // The line needs a marker, a space and at least one more character. For "- a\n"
                // typed at 3, the line starts at 0, length 4 exceeds 2, and "- " is chosen.
                if (currentLineStartIndex >= 0 && s.length() > currentLineStartIndex + 2 && s.charAt(currentLineStartIndex + 1) == ' ') {
                    // A checked box also continues as an unchecked "☐ ".
                    if (s.charAt(currentLineStartIndex) == '☐' || s.charAt(currentLineStartIndex) == '☑')
                        currentLineStartText = "☐ ";
                    else if (s.charAt(currentLineStartIndex) == '+')
                        currentLineStartText = "+ ";
                    else if (s.charAt(currentLineStartIndex) == '-')
                        currentLineStartText = "- ";
                }
                // The offset just after the new '\n', such as 4 in the "- a\n" example.
                int insertOffset = start + 1;
                if (currentLineStartText != null) {
                    final String finalCurrentLineStartText = currentLineStartText;
                    // A TextWatcher must not change the text from inside onTextChanged, so the
                    // insertion is posted to run after this change is finished.
                    new Handler().post(new Runnable() {
                        @Override
                        public final void run() {
                            // Inserts right after the new line break at start.
                            fragment.noteEdit.getText().insert(insertOffset, finalCurrentLineStartText);
                        }
                    });
                }
            }
            fragment.scheduleRender();
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Runs after every change, including those ignored by onTextChanged.
        fragment.linkify(s);
    }

    public NoteTextWatcher(NoteFragment fragment) {
        this.fragment = fragment;
    }
}
