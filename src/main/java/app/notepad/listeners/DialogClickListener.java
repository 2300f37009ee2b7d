/*
 * Handles clicks for two dialogs, picked by kind. Kind 0 applies a file properties dialog in three
 * steps: a rename when exactly one file is selected, then hidden-flag renames for each file, then
 * an encrypt or decrypt confirmation. After these steps it cancels the dialog. Any other kind
 * removes a widget's saved theme color, rebinds the color, refreshes that widget and dismisses the
 * dialog.
 */
package app.notepad.listeners;

import android.content.DialogInterface;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.FilePropertiesDialog;
import ru.mivevan.notepad.WidgetConfigFragment;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final Object target;
    
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (this.kind) {
            case 0 -> {
                FilePropertiesDialog props = (FilePropertiesDialog) this.target;
                // The typed name applies only to a single selection. With several files the name
                // field is ignored.
                if (props.files.size() == 1) {
                    var item = props.files.get(0);
                    var newName = props.nameEdit.getText().toString();
                    App.renameItem(props.activity, item, newName, props.callback);
                }
                // -1 marks a box left indeterminate, which changes nothing
                if (props.hiddenCheckBox.state != -1) {
                    boolean isHidden = props.hiddenCheckBox.isChecked();
                    for (var file : props.files) {
                        // The hidden state is judged from the first part splitName returns, where
                        // a leading dot means hidden.
                        String[] splitted = FileCrypto.splitName(file.getName(), file.isDirectory());
                        String name = splitted[0];
                        // Renames only files whose dot prefix disagrees with the box. Checking it
                        // turns x into .x and leaves .x alone, and unchecking it turns .x into x.
                        if (name.startsWith(".") != isHidden) {
                            if (isHidden) {
                                name = "." + name;
                            } else {
                                name = name.substring(1);
                            }
                            App.renameItem(props.activity, file, name, props.callback);
                        }
                    }
                }
                // The encryption box may be absent. A null box or a state of -1 leaves encryption
                // untouched.
                if ((props.encryptedCheckBox != null) && (props.encryptedCheckBox.state != -1)) {
                    if (props.encryptedCheckBox.isChecked()) {
                        FilePropertiesDialog.confirmEncrypt(props.activity, props.files, props.callback);
                    } else {
                        FilePropertiesDialog.confirmDecrypt(props.activity, props.files, props.callback);
                    }
                }
                dialog.cancel();
            }
            default -> {
                WidgetConfigFragment widget = (WidgetConfigFragment) this.target;
                // The key is per widget ID, so only this widget's theme color is dropped before
                // bindColor and the widget update read it again.
                widget.prefs.edit().remove("WIDGET_THEME_COLOR_" + widget.appWidgetId).apply();
                widget.bindColor();
                WidgetUtils.updateWidget(widget.requireContext(), widget.appWidgetId);
                dialog.dismiss();
            }
        }
    }

    public DialogClickListener(Object object, int kind) {
        this.kind = kind;
        this.target = object;
    }
}
