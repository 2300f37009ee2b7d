/*
 * Robolectric tests of how a .md note is shown as rendered Markwon text in NoteFragment and how
 * touches on that text behave. Each test writes a note through TestNotes and opens it with
 * NoteEditorTest.openNote. It then either inspects the spans in noteEdit's text or drives the view
 * with synthetic touches from tap. Where a touch should open something, the test reads the Intent
 * the activity started from its Robolectric shadow. The last test switches to edit mode and checks
 * how the colour picker rewrites the raw HTML span.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

import io.noties.markwon.core.spans.HeadingSpan;
import io.noties.markwon.core.spans.StrongEmphasisSpan;
import io.noties.markwon.ext.tables.TableRowSpan;
import io.noties.markwon.image.AsyncDrawableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.FileUtils;

/** The rendered view of .md notes (Markwon), taps on its links, and the colour spans it shows. */
@RunWith(RobolectricTestRunner.class)
public class MarkdownPreviewTest {

    /**
     * The note packs every rendered feature into one text: a heading, strikethrough, bold, a web
     * link, a file link with an encoded space, a two-column table whose body cell holds a link, an
     * HTML span with text and background colours, and an image link.
     */
    static final String NOTE = "# Head\n~~old~~ **bold** [web](http://x.y) [other](file://b%20c.txt)\n\n"
            + "|a|b|\n|-|-|\n|1|[in](file://b%20c.txt)|\n\n<span style=\"color:#FF0000;background-color:#00FF00\">red</span>\n\n![](file://pic.png)";

    /**
     * Collects every span of the type over the whole text in the order getSpans returns them;
     * where document order matters the caller sorts the list itself, as the table test does with
     * its row spans.
     */
    static <T> List<T> spans(Spanned text, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (T span : text.getSpans(0, text.length(), type)) list.add(span);
        return list;
    }

    /** Taps as a finger does (down and up on the shown view) on the line of the offset, x pixels in. */
    static void tap(NoteFragment f, int offset, float x) {
        Layout layout = f.noteEdit.getLayout();
        // The y is the top of the offset's line plus the view's top padding plus 2 pixels, so the
        // touch falls just inside that line.
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + f.noteEdit.getTotalPaddingTop() + 2;
        x += f.noteEdit.getTotalPaddingLeft();
        // Down at t and up 50 ms later makes one short tap; the one-second idle then runs the
        // main-looper work it queued or delayed, so the started Intent can be checked right away.
        long t = SystemClock.uptimeMillis();
        f.noteEdit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        f.noteEdit.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void markdownNoteIsRenderedWithItsPlugins() throws Exception {
        // A real 3×2 PNG is written so the image loader has pixels to decode; the intrinsic width
        // of 3 checked below shows that this file was the one read.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
                new java.io.File(TestNotes.notesDir(), "pic.png"));
        NoteFragment f = NoteEditorTest.openNote(TestNotes.write("Doc.md", NOTE));
        Spanned text = f.noteEdit.getText();
        // Markdown syntax is gone from the shown text: the heading marker, the '~~' and '**'
        // markers and the link brackets and targets vanish, leaving plain words.
        assertTrue(text.toString(), text.toString().startsWith("Head\n\nold bold web other"));
        assertEquals(1, spans(text, HeadingSpan.class).size());
        assertEquals(1, spans(text, StrongEmphasisSpan.class).size());
        assertEquals(1, spans(text, android.text.style.StrikethroughSpan.class).size());
        // Two row spans: the header row and the single body row; the dash separator line yields
        // none.
        assertEquals(2, spans(text, TableRowSpan.class).size());
        // The CSS colours come out as opaque ARGB values, #FF0000 becoming 0xFFFF0000.
        assertEquals(0xFFFF0000, spans(text, ForegroundColorSpan.class).get(0).getForegroundColor());
        assertEquals(0xFF00FF00, spans(text, BackgroundColorSpan.class).get(0).getBackgroundColor());
        io.noties.markwon.image.AsyncDrawable image = spans(text, AsyncDrawableSpan.class).get(0).getDrawable();
        TestNotes.waitFor(image::hasResult);
        assertEquals(3, image.getResult().getIntrinsicWidth());
        List<String> urls = new ArrayList<>();
        for (URLSpan span : spans(text, URLSpan.class)) urls.add(span.getURL());
        // The image source is also a URLSpan target, alongside the web and file links.
        assertTrue(urls.toString(), urls.containsAll(java.util.Arrays.asList("http://x.y", "file://b%20c.txt", "file://pic.png")));
    }

    @Test
    public void tapsOnLinksOpenTheNoteTheBrowserOrTheImage() throws Exception {
        TestNotes.write("b c.txt", "linked");
        TestNotes.write("pic.png", "png");
        NoteFragment f = NoteEditorTest.openNote(TestNotes.write("Doc.md", "[other](file://b%20c.txt)\n\n"
                + "|[web](http://x.y)|b|\n|-|-|\n|1|[in](file://b%20c.txt)|\n\n![](file://pic.png)"));
        // Offset 0 and x 2 hit the first link; its %20 is decoded to the space in the opened
        // note's name.
        tap(f, 0, 2);
        assertEquals("OpenNote", shadowOf(f.requireActivity()).getNextStartedActivity().getAction());
        assertEquals("b c.txt", TestNotes.app().openedNote.getName());
        Spanned text = f.noteEdit.getText();
        List<TableRowSpan> rows = spans(text, TableRowSpan.class);
        rows.sort(java.util.Comparator.comparingInt(text::getSpanStart));
        // A row span makes its cell layouts when it is drawn.
        f.noteEdit.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 2000, android.graphics.Bitmap.Config.ARGB_8888)));
        // Row 0 is the header; 4 pixels in lands in its first cell, which holds the web link, so a
        // VIEW Intent for that address is started.
        tap(f, text.getSpanStart(rows.get(0)), 4);
        Intent view = shadowOf(f.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://x.y", view.getDataString());
        // cellWidth() plus 4 pixels moves past the first cell of the body row into the second,
        // where the file link sits.
        tap(f, text.getSpanStart(rows.get(1)), rows.get(1).cellWidth() + 4);
        assertEquals("OpenNote", shadowOf(f.requireActivity()).getNextStartedActivity().getAction());
        // The last character is on the image's line, so a tap there opens the picture in
        // PhotoViewActivity rather than a note.
        tap(f, text.length() - 1, 2);
        Intent photo = shadowOf(f.requireActivity()).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getDataString().endsWith("/pic.png"));
    }

    @Test
    public void aLinkInANoteOfASubfolderOpensTheNoteItNames() throws Exception {
        TestNotes.write("Sub/b.txt", "linked");
        // Three slashes make the path start at the notes folder, so the link in Sub/Doc.md reaches
        // Sub/b.txt.
        NoteFragment f = NoteEditorTest.openNote(TestNotes.write("Sub/Doc.md", "[b](file:///Sub/b.txt)"));
        tap(f, 0, 2);
        assertEquals("OpenNote", shadowOf(f.requireActivity()).getNextStartedActivity().getAction());
        assertEquals("b.txt", TestNotes.app().openedNote.getName());
    }

    @Test
    public void doubleTapStartsEditingWithTheRawText() throws Exception {
        NoteFragment f = NoteEditorTest.openNote(TestNotes.write("d.md", "**b**"));
        assertEquals("b", f.noteEdit.getText().toString());
        long t = SystemClock.uptimeMillis();
        // Two down-up pairs 100 ms apart at the same point form a double tap; the rendered text
        // shows only 'b', while afterwards the field holds the raw markdown with its asterisks.
        for (int i = 0; i < 2; i++) {
            f.noteEdit.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
            f.noteEdit.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100 + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(f.editMode);
        assertEquals("**b**", f.noteEdit.getText().toString());
    }

    @Test
    public void colourPickerWrapsTheSelectionAndEditsAnExistingSpan() throws Exception {
        NoteFragment f = NoteEditorTest.openNote(TestNotes.write("c.md", "red"));
        NoteEditorTest.menu(f, R.id.action_save);
        f.noteEdit.setSelection(0, 3);
        NoteEditorTest.editMenu(f, R.id.action_color_text);
        int[] palette = FileUtils.getPalette(5);
        GridLayout grid = TestNotes.findView(TestNotes.shownDialog().getWindow().getDecorView(), GridLayout.class);
        grid.getChildAt(0).performClick();
        // Masking with 0xffffff drops the alpha byte so the colour prints as six hex digits; for
        // example, 0xFFFF0000 gives #FF0000.
        String red = String.format("#%06X", palette[0] & 0xffffff);
        assertEquals("<span style=\"color:" + red + "\">red</span>", f.noteEdit.getText().toString());
        // The caret is placed inside the existing span, so the fill colour is added to its style
        // attribute instead of wrapping the text in a second span.
        f.noteEdit.setSelection(f.noteEdit.getText().toString().indexOf("red<"));
        NoteEditorTest.editMenu(f, R.id.action_color_fill);
        TestNotes.findView(TestNotes.shownDialog().getWindow().getDecorView(), GridLayout.class).getChildAt(1).performClick();
        assertEquals("<span style=\"color:" + red + ";background-color:" + String.format("#%06X", palette[1] & 0xffffff)
                + "\">red</span>", f.noteEdit.getText().toString());
    }
}
