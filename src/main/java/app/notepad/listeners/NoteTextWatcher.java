package app.notepad.listeners;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.Objects;

import ru.mivevan.notepad.NoteFragment;

public final class NoteTextWatcher implements TextWatcher {
    public final NoteFragment fragment;

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Reacts only while not loading (loadingDepth 0) and in edit mode.
        if (fragment.loadingDepth == 0 && fragment.editMode) {
            fragment.setDirty(!fragment.readOnly);
            // The title follows the first 45 characters only while titleHidden is set and the
            // change starts at or before offset 45; typing at offset 50 leaves it alone.
            if (fragment.titleHidden && i <= 45) {
                int length = charSequence.length();
                if (length > 45)
                    length = 45;
                fragment.titleEdit.setText(NoteFragment.sanitizeFileName(charSequence.subSequence(0, length).toString()));
                // Kept true so later edits near the start keep updating the title.
                fragment.titleHidden = true;
            }
            // After a line break, continue a checklist or bullet prefix of the previous line
            if (i3 == 1 && charSequence.length() > 1 && charSequence.charAt(i) == '\n') {
                NoteFragment noteFragment = fragment;
                Objects.requireNonNull(noteFragment);

                String currentLineStartText = null;
                int newLineIndex = -1;
                // Scans back for the previous line break; on the first line none is found, so the
                // line starts at 0.
                for (int i5 = i - 1; i5 >= 0; i5--) {
                    if (charSequence.charAt(i5) == '\n') {
                        newLineIndex = i5;
                        break;
                    }
                }
                int currentLineStartIndex = newLineIndex + 1;
                // Needs a marker and a space at the line start: "- item" continues with "- ", and
                // a checked ☑ line continues as unchecked "☐ ".
                if (currentLineStartIndex >= 0 && charSequence.length() > currentLineStartIndex + 2 && charSequence.charAt(currentLineStartIndex + 1) == ' ') {
                    if (charSequence.charAt(currentLineStartIndex) == '☐' || charSequence.charAt(currentLineStartIndex) == '☑')
                        currentLineStartText = "☐ ";
                    else if (charSequence.charAt(currentLineStartIndex) == '+')
                        currentLineStartText = "+ ";
                    else if (charSequence.charAt(currentLineStartIndex) == '-')
                        currentLineStartText = "- ";
                }
                int newCursorColumn = i + 1;
                if (currentLineStartText != null) {
                    final String finalCurrentLineStartText = currentLineStartText;
                    // Posted for later because a TextWatcher must not change the text inside
                    // onTextChanged.
                    new Handler().post(new Runnable() {
                        @Override
                        public final void run() {
                            // Inserts right after the new line break at i.
                            fragment.noteEdit.getText().insert(newCursorColumn, finalCurrentLineStartText);
                        }
                    });
                }
            }
            fragment.scheduleRender();
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Runs after every change, including while loading.
        fragment.linkify(editable);
    }

    public NoteTextWatcher(NoteFragment fragment) {
        this.fragment = fragment;
    }
}
