/*
 * Runs on the handler once an update is found: it closes the checking spinner, then opens the
 * update dialog.
 */
package jp.co.talrovo.vamarketlib.autoupdate;

class StartUpdateRunnable implements Runnable {
	
	final AutoUpdater owner;
	
	StartUpdateRunnable(AutoUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.dismissProgress();
		owner.startUpdate();
	}

}
