/*
 * Applies a chosen color to the note editor as an HTML-style span tag. If the caret sits after an
 * opening span tag on the same line whose style already holds a color, that tag's style text is
 * rewritten in place. Otherwise the selection is wrapped in a new span tag. The flag given at
 * construction picks background color or text color.
 */
package app.notepad.listeners;

import android.text.Editable;
import android.text.Layout;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.NoteFragment;

import style.SpanStyle;

public final class ColorSpanApplier implements ColorPickerDialog.ColorSelectListener {
    public final NoteFragment fragment;
    public final boolean isBackground;
    
    public ColorSpanApplier(NoteFragment fragment, boolean isBackground) {
        this.fragment = fragment;
        this.isBackground = isBackground;
    }
    
    @Override
    public void onColorSelected(ColorPickerDialog dialog, int color, int index) {
        NoteFragment f = this.fragment;
        boolean isBg = this.isBackground;

        // Check if cursor is inside an existing <span style="..."> and update it.
        boolean updated = false;
	    	int selStart = f.noteEdit.getSelectionStart();
				int selEnd = f.noteEdit.getSelectionEnd();
				// An in-place update is tried only for a bare caret; a non-empty selection always
				// gets a new wrapper.
				if (selStart == selEnd) {
						Layout layout = f.noteEdit.getLayout();
						int line = layout.getLineForOffset(selStart);
						Editable text = f.noteEdit.getText();
						int lineStart = f.findLineStart(text, selStart);
						int lineEnd = layout.getLineEnd(line);
						String lineText = text.subSequence(lineStart, lineEnd).toString();
						int offsetInLine = selStart - lineStart;
						// Searches backward from the caret, within the current line only, for the
						// nearest opening tag that starts at or before it.
						int spanOpen = lineText.lastIndexOf("<span style=\"", offsetInLine);
						int tagClose = (spanOpen >= 0) ? lineText.indexOf("\">", spanOpen) : -1;
						if (spanOpen >= 0 && tagClose > 0) {
								// 13 is the length of the prefix <span style=", so for <span
								// style="color:#FF0000"> the attrs are color:#FF0000.
								String attrs = lineText.substring(spanOpen + 13, tagClose);
								SpanStyle span = new SpanStyle(attrs);
								// The tag is rewritten only if its parsed style already carries a
								// foreground or background color (-1 means none). Otherwise a new
								// span is inserted instead.
								if (span.foreground != -1 || span.background != -1) {
										if (isBg)
												span.background = color;
										else
												span.foreground = color;
										// Adding lineStart turns the line-relative offsets back
										// into document positions. Only the attribute text between
										// the quotes is replaced.
										text.replace(lineStart + spanOpen + 13, lineStart + tagClose, span.toString());
										updated = true;
								}
						}
				}

        if (!updated) {
            StringBuilder sb = new StringBuilder();
            sb.append("<span style=\"");
            if (isBg) sb.append("background-color:"); else sb.append("color:");
            // Only the low 24 bits are kept, so alpha is dropped: 0xFF3366CC becomes #3366CC.
            sb.append(String.format("#%06X", color & 0xffffff)).append("\"");
            sb.append(">");
            f.wrapSelection(sb.toString(), "</span>");
        }
        dialog.dismiss();
    }
}
