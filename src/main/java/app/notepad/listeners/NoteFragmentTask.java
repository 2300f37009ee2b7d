/*
 * Runnable for a NoteFragment. Mode 0 points the search highlighter at its first match, or sets -1
 * when there are none, then updates the search navigation. Mode 1, or any other value, reapplies
 * the stored cursorPosition and passes 0 to the scroll view's setVerticalScrollbarPosition.
 */
package app.notepad.listeners;

import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.SearchHighlighter;

public final class NoteFragmentTask implements Runnable {
    public final int mode;
    public final NoteFragment fragment;

    public NoteFragmentTask(NoteFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                SearchHighlighter highlighter = fragment.searchHighlighter;
                // Scrolling only happens when at least one highlight exists.
                if (highlighter.highlights.size() > 0) {
                    highlighter.currentIndex = 0;
                    highlighter.scrollToCurrent();
                } else {
                    highlighter.currentIndex = -1;
                }
                fragment.updateSearchNav();
                break;
            }
            case 1:
            default: {
                fragment.setCursor(fragment.cursorPosition);
                fragment.scrollView.setVerticalScrollbarPosition(0);
                break;
            }
        }
    }
}
