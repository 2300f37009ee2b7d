/*
 * Non-cancelable progress dialog titled with the wait message. Its window background is the
 * windowBackground color resolved from a separate theme context, not from the context the dialog
 * is built on.
 */
package app.notepad.listeners;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ThemeHelper;

public final class WaitProgressDialog extends ProgressDialog {
    public WaitProgressDialog(Context context, Context themeContext) {
        super(context);
        setCancelable(false);
        int color = ThemeHelper.resolveColorAttr(themeContext, android.R.attr.windowBackground);
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
        setTitle(R.string.wait_message);
    }
}
