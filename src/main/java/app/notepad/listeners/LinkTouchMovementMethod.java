/*
 * Maps a touch to a text offset and finds the clickable span at that offset. When the offset lies
 * in a table row, it looks inside the cell layout instead. The link is acted on only when the
 * finger lifts. file: links are resolved against the static currentFolder and opened as a note, an
 * image or an external file. data: links are consumed, and other spans run their own onClick.
 */
package app.notepad.listeners;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.PhotoViewActivity;

import io.noties.markwon.ext.tables.TableRowSpan;

import storage.Note;
import util.FileUtils;

/**
 * Handles taps on links, including links inside table cells (TableRowSpan), and routes file: links by
 * extension. Touches that hit no link fall back to arrow-key text handling.
 */
public final class LinkTouchMovementMethod extends ArrowKeyMovementMethod {

    public static LinkTouchMovementMethod instance = null;
    /**
     * Folder that file: links are resolved against, and that decides whether an opened note lies
     * inside the app's database folder. It is static, so every widget using this class shares it.
     */
    public static Note currentFolder;

    @Override
    public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        // Down and up are both consumed when they hit a span, so the base class never handles them
        // there. Only up performs the action.
        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_DOWN)) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll. A tap at x=120 with left padding 20 and scrollX 0 gives 100.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            // A table row is one span over its text. The visible cell text lives in separate
            // layouts held by the row span.
            TableRowSpan[] rowSpans = buffer.getSpans(offset, offset, TableRowSpan.class);
            ClickableSpan[] spans;
            Layout innerLayout = null;
            if (rowSpans.length != 0) {
                TableRowSpan rowSpan = rowSpans[0];
                innerLayout = rowSpan.findLayoutForHorizontalOffset(x);
                if (innerLayout != null) {
                    // The cell layout starts at the top of the row's line, so y is made relative
                    // to that line.
                    int innerLayoutLine = innerLayout.getLineForVertical(y - layout.getLineTop(line));
                    // Assumes cells of equal width. With cell width 200, x=450 becomes 50 inside
                    // the third cell.
                    int innerX = x % rowSpan.cellWidth();
                    offset = innerLayout.getOffsetForHorizontal(innerLayoutLine, innerX);
                    spans = ((Spanned) innerLayout.getText()).getSpans(offset, offset, ClickableSpan.class);
                } else {
                    // A tap that hits no cell layout finds no span and falls through to the base
                    // class.
                    spans = null;
                }
            } else {
                spans = buffer.getSpans(offset, offset, ClickableSpan.class);
            }
            if ((spans != null) && (spans.length != 0)) {
                if (action == MotionEvent.ACTION_UP) {
                    if (spans[0] instanceof URLSpan) {
                        URLSpan linkSpan = (URLSpan) spans[0];
                        String link = linkSpan.getURL();
                        // The scheme test ignores case, so FILE: and File: links also match.
                        boolean linkStartsWithFile = link.toLowerCase().startsWith("file:");
                        if (linkStartsWithFile) {
                            String[] splitted = FileUtils.splitFileName(link, false);
                            String extension = splitted[1];
                            extension = extension.toLowerCase();
                            Context context = widget.getContext();
                            Note file = NoteFragment.resolveFileUri(context, currentFolder, link);
                            // Links that resolve to nothing, and links to folders, are consumed
                            // with no action.
                            if (file == null) { 
                                return true;
                            }
                            if (file.isDirectory()) {
                                return true;
                            }
                            if (App.isTextExtension(extension)) {
                                App app = (App) context.getApplicationContext();
                                // isSameDir is true when currentFolder lies inside app.dbFolder,
                                // and its negation is passed to openNote.
                                boolean isSameDir = FileUtils.isInside(currentFolder, app.dbFolder);
                                app.openNote(context, file, "", !isSameDir);
                                return true;
                            }
                            if (FileUtils.isImageExtension(extension)) {
                                Intent intent = new Intent(context, PhotoViewActivity.class);
                                intent.setData(file.getUri());
                                context.startActivity(intent);
                                return true;
                            }
                            // A .locked file that is neither text nor image skips external opening
                            // and reaches the span's own onClick below.
                            boolean isLockedFile = extension.equals(".locked");
                            if (!isLockedFile) {
                                App.openExternally(context, file);
                                return true;
                            }
                        } else {
                            // data: links are consumed here and never reach URLSpan's onClick.
                            boolean isDataUri = link.toLowerCase().startsWith("data:");
                            if (isDataUri) {
                                return true;
                            }
                        }
                    }
                    // Reached by non-URL spans, by URLs that are neither file: nor data:, and by
                    // .locked files.
                    spans[0].onClick(widget);
                }
                return true;
            }
        }
        // Moves, cancels and touches that hit no span get the normal arrow-key movement handling.
        return super.onTouchEvent(widget, buffer, event);
    }
}
