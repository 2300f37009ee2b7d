/*
 * Configures which note a home-screen widget shows and, for a real widget id, its colour.
 * onCreateView reads preferences and the widget id from the activity's intent, resolves the base
 * folder, binds the views, then fills the note text and colour through bindNoteText, which itself
 * calls bindColor. Click handlers for both fields receive this fragment and act on its public
 * fields.
 */
package ru.mivevan.notepad;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import storage.Note;
import app.notepad.listeners.MultiActionClickListener;
import app.notepad.listeners.ViewClickHandler;
import app.notepad.listeners.WidgetUtils;
import util.FileUtils;

public class WidgetConfigFragment extends Fragment {
    public SharedPreferences prefs;
    public int appWidgetId;
    public String noteId;
    public Note baseNote;
    public Note note;
    public TextInputEditText noteEdit;
    public TextInputLayout noteLayout;
    public TextInputEditText colorEdit;
    public TextInputLayout colorLayout;

    public static final int NONE = 0;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_widget_config, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // A missing extra yields 0, which equals NONE, so the colour row is hidden and no saved
        // note is read.
        appWidgetId = requireActivity().getIntent().getIntExtra("appWidgetID", 0);
        noteId = App.getDbPath(requireActivity(), prefs);
        baseNote = App.resolveDbFolder(requireActivity(), noteId);

        noteEdit = view.findViewById(R.id.edNote);
        noteLayout = view.findViewById(R.id.edNoteInputLayout);
        colorEdit = view.findViewById(R.id.edColor);
        colorLayout = view.findViewById(R.id.edColorInputLayout);

        // Must run after the views are found; it also calls bindColor, so for a positive id the
        // colour is bound twice.
        bindNoteText();

        MultiActionClickListener multiActionListener = new MultiActionClickListener(this, 4);
        noteEdit.setOnClickListener(multiActionListener);
        noteLayout.setEndIconOnClickListener(multiActionListener);
        noteLayout.setStartIconOnClickListener(multiActionListener);

        // Only a positive id gets a colour picker; INVISIBLE (not GONE) means the hidden
        // row still takes its space.
        if (appWidgetId > NONE) {
            ViewClickHandler viewClickHandler = new ViewClickHandler(this, 4);
            colorEdit.setOnClickListener(viewClickHandler);
            colorLayout.setEndIconOnClickListener(viewClickHandler);
            bindColor();
        } else {
            colorLayout.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    public final void bindNoteText() {
        // The saved path is keyed by widget id, e.g. id 12 reads "WIDGET_NOTE_12"; a non-positive
        // id gives an empty path.
        String noteText = appWidgetId > NONE ? prefs.getString(new StringBuilder("WIDGET_NOTE_").append(Integer.toString(appWidgetId)).toString(), "") : "";
        note = FileUtils.findByPath(baseNote, noteText);
        // A missing note or a folder shows the hint text; otherwise the path is shown relative to
        // the base folder.
        String text = note == null || note.isDirectory() ? getString(R.string.note_widget_hint) : FileUtils.getRelativePath(note, baseNote);
        noteEdit.setText(text);
        bindColor();
    }

    public final void bindColor() {
        // The returned index selects both the colour name and the palette entry, so it must lie
        // within both arrays.
        int color = WidgetUtils.getWidgetColor(requireContext(), appWidgetId, note, prefs);
        String[] colors = getResources().getStringArray(R.array.colorNames);
        colorEdit.setText(colors[color]);
        // Night mode picks a different palette, so the icon tint follows the current night
        // setting.
        int[] allColors = ThemeHelper.isNightMode(requireContext()) ?
                FileUtils.getPalette(9) :
                FileUtils.getPalette(5);
        colorLayout.setStartIconTintList(ColorStateList.valueOf(allColors[color]));
    }
}
