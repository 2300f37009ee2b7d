/*
 * Shows an alert dialog listing today's date in five formats and gives taps to the public
 * clickListener through a DateFormatClickListener. The static formatDate turns a stored numeric
 * style string into the current date, with the same numbers as java.text.DateFormat's style
 * constants and 4 for date plus time.
 */
package app.notepad.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.mivevan.notepad.R;

public class DateFormatDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // A titleRes of zero means none was set, so the insert-date title is used and kept in the
        // field.
        if (titleRes == 0)
            titleRes = R.string.action_insert_date;
        builder.setTitle(titleRes);

        Date date = new Date();
        DateFormat shortDf = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat mediumDf = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat longDf = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat fullDf = DateFormat.getDateInstance(DateFormat.FULL);

        // The time part uses the device's 12- or 24-hour setting, while the date parts use the
        // default locale.
        DateFormat timeDf = android.text.format.DateFormat.getTimeFormat(requireActivity());
        // Positions are 0 short date with time, 1 short, 2 medium, 3 long, 4 full.
        items.add(shortDf.format(date) + " " + timeDf.format(date));
        items.add(shortDf.format(date));
        items.add(mediumDf.format(date));
        items.add(longDf.format(date));
        items.add(fullDf.format(date));

        DateFormatClickListener listener = new DateFormatClickListener(this);
        builder.setItems(items.toArray(new CharSequence[items.size()]), listener);

        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public DateFormatDialogFragment() { }

    /**
     * The argument is ignored; this constructor only picks the date-format title.
     */
    public DateFormatDialogFragment(int i) { titleRes = R.string.dateFormat; }

    public int titleRes;
    public ArrayList<CharSequence> items = new ArrayList<>();
    public DialogInterface.OnClickListener clickListener;

    // Styles 0-3 give a date only; anything else gives a short date with time
    public static String formatDate(String style) {
        Date date = new Date();
        // Stays 4 when parsing fails, so null or non-numeric input gives short date with time.
        int i = 4;
        try {
            i = Integer.parseInt(style);
        } catch (Exception e) { }
        // For example "2" gives DateFormat.getDateInstance(2), a MEDIUM date, and "7" or "-1" fall
        // back to the date-time form.
        if (i < 0 || i >= 4)
            return DateFormat.getDateInstance(DateFormat.SHORT).format(date) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        return DateFormat.getDateInstance(i).format(date);
    }
}
