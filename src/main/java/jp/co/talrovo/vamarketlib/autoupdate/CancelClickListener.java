/*
 * Handles the cancel button, which is shown only when forceUpdate is off, and reports
 * onUpdateCancelled instead of onUpdateCompleted.
 */
package jp.co.talrovo.vamarketlib.autoupdate;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	
	final AutoUpdater owner;
	
	CancelClickListener(AutoUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.callback.onUpdateCancelled();
	}

}
