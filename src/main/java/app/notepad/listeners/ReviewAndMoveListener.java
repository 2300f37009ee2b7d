package app.notepad.listeners;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;

import storage.Note;

import util.FileUtils;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.FilePickerDialog;
import ru.mivevan.notepad.ListFragment;
import ru.mivevan.notepad.R;

/**
 * One object serves two callbacks: in onComplete, target is the review manager and data the Activity;
 * in onFolderSelected, target is the ListFragment and data the list of files to move.
 */
public final class ReviewAndMoveListener implements OnCompleteListener, FilePickerDialog.FolderSelectListener {
    // Launches the in-app review flow once the review info request has completed
    @Override
    public final void onComplete(Task task) {
        ReviewManager reviewManager = (ReviewManager) target;
        Activity activity = (Activity) data;

        // Nothing happens when the request failed.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            reviewManager.launchReviewFlow(activity, reviewInfo);
        }
    }

    public ReviewAndMoveListener(Object target, Object data) {
        this.target = target;
        this.data = data;
    }

    public final Object target;
    public final Object data;

    @Override
    public final void onFolderSelected(Note folder) {
        ListFragment listFragment = (ListFragment) target;
        ArrayList files = (ArrayList) data;
        // The file list must not be empty: get(0) throws on an empty list, and only the first
        // entry is checked against the target.
        if (FileUtils.isInside(folder, (Note) files.get(0))) {
            UiUtils.showMessage(listFragment.requireActivity(), R.string.can_not_move_file);
        } else {
            androidx.fragment.app.FragmentActivity hostActivity = listFragment.requireActivity();
            // When unlocking is required, nothing is moved here and no progress dialog is shown.
            if (!FileCrypto.checkAccessDenied(hostActivity, folder)) {
                UiUtils.showProgressDialog(listFragment.requireActivity());
                // The progress dialog is shown first, then the move runs off the UI thread.
                new Thread(new FileMoveTask(listFragment, files, folder, hostActivity)).start();
            }
        }
    }
}
