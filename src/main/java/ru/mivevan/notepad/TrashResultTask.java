/*
 * Runs after a move-to-trash task and reports its result. On success it marks a backup as needed,
 * shows a singular or plural toast and refreshes the file list; on failure it shows an error
 * toast. In both cases it finally clears hidden files and hides the progress indicator.
 */
package ru.mivevan.notepad;

public final class TrashResultTask implements Runnable {

	public final ListFragment.TrashTask holder;
	public final boolean success;

	public TrashResultTask(ListFragment.TrashTask holder, boolean success) {
		this.holder = holder;
		this.success = success;
	}

	@Override
	public final void run() {
		if (success) {
			App.markBackupNeeded(holder.activity);

			// Exactly one file gives the singular message; any other count gives the plural one.
			int id = holder.files.size() == 1 ? R.string.file_moved_to_trash : R.string.files_moved_to_trash;
			UiUtils.showToast(holder.activity, id);
			((MainActivity) holder.activity).refreshFileList();
		} else {
			UiUtils.showToast(holder.activity, R.string.operation_failed);
		}

		// These steps run whether the task succeeded or not, so the progress indicator is always
		// hidden.
		holder.fragment.removeHiddenFiles();
		UiUtils.hideProgress();
	}
}
