/*
 * Holds the search matches found in one or more EditTexts inside a ScrollView and colors them with
 * background spans. currentIndex points at the active match: scrollToCurrent paints it in
 * currentColor and scrolls to its line, while highlightCurrent paints it in highlightColor. Both
 * ignore an index outside the list.
 */
package ru.mivevan.notepad;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.ScrollView;

import java.util.ArrayList;

import util.FileUtils;

public final class SearchHighlighter {

	public ArrayList<Highlight> highlights;
	public int currentIndex;
	public ScrollView scrollView;
	public int currentColor;
	public int highlightColor;

	/**
	 * One match: start and end are span offsets into view's text, with start inclusive and end
	 * exclusive.
	 */
	public static final class Highlight {
		public EditText view;
		public int start;
		public int end;

		public Highlight(int start, int end, EditText view) {
			this.start = start;
			this.end = end;
			this.view = view;
		}
	}

	/**
	 * A separate subclass lets these spans be found by type, apart from other BackgroundColorSpans
	 * in the text.
	 */
	public static final class HighlightSpan extends BackgroundColorSpan {
		public HighlightSpan(int c) {
			super(c);
		}
	}

	public final void scrollToCurrent() {
		if (currentIndex < 0 || currentIndex >= highlights.size())
			return;

		Highlight h = highlights.get(currentIndex);
		applyHighlight(h, currentColor);

		Layout layout = h.view.getLayout();
		int line = layout.getLineForOffset(h.start);
		// getTop is relative to the EditText's parent, so this is a scroll offset only when that
		// parent is the scrolled content. For example, a top of 300 plus a line top of 120 scrolls
		// to 420.
		int scrollY = h.view.getTop() + layout.getLineTop(line);
		scrollView.scrollTo(0, scrollY);
	}

	public final void applyHighlight(Highlight h, int color) {
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span. Each call
		// adds a new span, and none is removed here.
		h.view.getText().setSpan(new HighlightSpan(color), h.start, h.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public final void highlightCurrent() {
		if (currentIndex >= 0 && currentIndex < highlights.size()) {
			Highlight h = highlights.get(currentIndex);
			applyHighlight(h, highlightColor);
		}
	}

	public SearchHighlighter(ScrollView scrollView) {
		this.scrollView = scrollView;

		// Both colors come from palette row 12, with different columns chosen for night mode.
		int idx = ThemeHelper.isNightMode(scrollView.getContext()) ? 8 : 5;
		highlightColor = FileUtils.colorPalette[12][idx];

		idx = ThemeHelper.isNightMode(scrollView.getContext()) ? 9 : 6;
		currentColor = FileUtils.colorPalette[12][idx];

		highlights = new ArrayList<>();
		// -1 means no active match until the caller sets an index.
		currentIndex = -1;
	}
}
