package jp.co.talrovo.vamarketlib.autoupdate;

import android.content.DialogInterface;

/**
 * Button on the finished dialog; it continues the flow through onUpdateCompleted.
 */
class OkClickListener implements DialogInterface.OnClickListener {
	
	final AutoUpdater owner;
	
	OkClickListener(AutoUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.notifyCompleted();
	}

}
