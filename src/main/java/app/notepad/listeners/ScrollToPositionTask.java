/*
 * Runnable that stores a given offset as the fragment's cursorPosition and places the cursor
 * there. It then scrolls the fragment's scroll view so the view's bottom edge meets the end of its
 * last child plus bottom padding.
 */
package app.notepad.listeners;

import ru.mivevan.notepad.NoteFragment;

public final class ScrollToPositionTask implements Runnable {
    public final NoteFragment fragment;
    public final int position;

    public ScrollToPositionTask(NoteFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run() {
        fragment.cursorPosition = this.position;
        fragment.setCursor(fragment.cursorPosition);
        // Still to scroll = child bottom + bottom padding - (scrollY + height), e.g. 2000 + 16 -
        // (500 + 800) = 716.
        int distance = fragment.scrollView.getChildAt(fragment.scrollView.getChildCount() - 1).getBottom();
        distance = (distance + fragment.scrollView.getPaddingBottom()) - (fragment.scrollView.getScrollY() + fragment.scrollView.getHeight());
        fragment.scrollView.scrollBy(0, distance);
    }
}
