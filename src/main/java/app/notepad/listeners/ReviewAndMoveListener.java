package app.notepad.listeners;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.Objects;

import storage.Note;

import util.FileUtils;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.FilePickerDialog;
import ru.mivevan.notepad.ListFragment;
import ru.mivevan.notepad.R;

/**
 * One object serves two callbacks: in onComplete, helper is the review manager and activity the Activity;
 * in onFolderSelected, helper is the ListFragment and activity the list of files to move.
 */
public final class ReviewAndMoveListener implements OnCompleteListener, FilePickerDialog.FolderSelectListener {
    // Launches the in-app review flow once the review info request has completed
    @Override
    public final void onComplete(Task task) {
        ReviewManager reviewManager = (ReviewManager) helper;
        Activity activity = (Activity) this.activity;

        // Nothing happens when the request failed.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();

            Objects.requireNonNull(reviewManager);
            reviewManager.launchReviewFlow(activity, reviewInfo);
        }
    }

    public ReviewAndMoveListener(Object helper, Object activity) {
        this.helper = helper;
        this.activity = activity;
    }

    public final Object helper;
    public final Object activity;

    @Override
    public final void onFolderSelected(Note treeNode) {
        ListFragment listFragment = (ListFragment) helper;
        ArrayList files = (ArrayList) activity;
        Objects.requireNonNull(listFragment);
        // The file list must not be empty: get(0) throws on an empty list, and only the first
        // entry is checked against the target.
        if (FileUtils.isInside(treeNode, (Note) files.get(0))) {
            UiUtils.showMessage(listFragment.requireActivity(), R.string.can_not_move_file);
        } else {
            androidx.fragment.app.FragmentActivity hostActivity = listFragment.requireActivity();
            // When unlocking is required, nothing is moved here and no progress dialog is shown.
            if (!FileCrypto.checkAccessDenied(hostActivity, treeNode)) {
                UiUtils.showProgressDialog(listFragment.requireActivity());
                // The progress dialog is shown first, then the move runs off the UI thread.
                new Thread(new FileMoveTask(listFragment, files, treeNode, hostActivity)).start();
            }
        }
    }
}
