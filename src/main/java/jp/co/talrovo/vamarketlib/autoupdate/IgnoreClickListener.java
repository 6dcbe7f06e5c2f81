package jp.co.talrovo.vamarketlib.autoupdate;

import android.content.DialogInterface;

/**
 * Used only when forceUpdate is set; ignoring ends the flow as the other non-cancel ends do.
 */
class IgnoreClickListener implements DialogInterface.OnClickListener {
	
	final AutoUpdater owner;
	
	IgnoreClickListener(AutoUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.notifyCompleted();
	}

}
