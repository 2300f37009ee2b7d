/*
 * EditTextPreference whose click can be intercepted: a set dialogListener that returns true stops
 * the superclass onClick, which would otherwise open the standard edit dialog.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public class DatabasePathPreference extends EditTextPreference {

    /**
     * Optional hook; when it is set and returns true, the superclass onClick() is skipped.
     */
    public Preference.OnPreferenceClickListener dialogListener;

    /**
     * The constructors only forward to EditTextPreference; the forms with attrs are the ones used
     * when the preference is inflated from XML.
     */
    public DatabasePathPreference(Context context) {
        super(context);
    }

    public DatabasePathPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatabasePathPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onClick() {
        if (dialogListener == null || !dialogListener.onPreferenceClick(this)) {
            super.onClick();
        }
    }


}
