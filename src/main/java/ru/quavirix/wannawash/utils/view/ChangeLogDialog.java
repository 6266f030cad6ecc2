package ru.quavirix.wannawash.utils.view;

import android.app.Activity;
import android.app.AlertDialog;

import ru.quavirix.wannawash.R;
import ru.quavirix.wannawash.library.Prefs;

/**
 * Shows the change log once for each new version code.
 */
public class ChangeLogDialog {

	public void showIfIsNewVersion(Activity activity) {
		// isNewVersion stores the current version code, so the next call of the same version
		// shows nothing.
		if (new Prefs(activity).isNewVersion(activity) && !activity.isFinishing()) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.change_log_title)
					.setMessage(R.string.change_log)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}
}
