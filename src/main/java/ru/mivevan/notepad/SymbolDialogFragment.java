package ru.mivevan.notepad;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Grid of special symbols, the recently used ones first. A click goes through SymbolClickListener,
 * which inserts the symbol into the EditText held by symbolTarget.
 */
public class SymbolDialogFragment extends DialogFragment {

    /**
     * Slot 0 is the recent list (pref "InsertSymbolDialog-recent", split on ';', most recent
     * first), slot 1 the symbols offered.
     */
    public static String[][] recentSymbols = {
            {},
            ("\u2610 \u2611 \u2612 \u2713 \u2717 \u2022 \u00B7 \u2026 \u2013 \u2014 \u00AB \u00BB "
                    + "\u00B0 \u00B1 \u00D7 \u00F7 \u2248 \u2260 \u2264 \u2265 \u221E \u221A \u2211 \u03C0 \u00B5 "
                    + "\u2190 \u2192 \u2191 \u2193 \u2194 \u21D2 \u00A9 \u00AE \u2122 \u00A7 \u00B6 "
                    + "\u20AC \u00A3 \u00A5 \u00A2 \u00BD \u00BC \u00BE \u2605 \u2606 \u2665 \u2709 \u260E").split(" ")
    };

    /** A FolderNameConfirmCallback whose target is the EditText to insert into. */
    public Object symbolTarget;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireActivity();
        String recent = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("InsertSymbolDialog-recent", "");
        recentSymbols[0] = recent.isEmpty() ? new String[0] : recent.split(";");

        ArrayList<String> symbols = new ArrayList<>();
        for (String[] group : recentSymbols) {
            for (String symbol : group) {
                if (!symbols.contains(symbol))
                    symbols.add(symbol);
            }
        }

        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(UiUtils.dpToPx(context, 48));
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, symbols));
        grid.setOnItemClickListener(new SymbolClickListener(this));

        return new AlertDialog.Builder(context)
                .setTitle(R.string.insert_symbol)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
