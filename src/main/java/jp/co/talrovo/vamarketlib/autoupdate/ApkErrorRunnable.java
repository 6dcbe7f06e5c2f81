package jp.co.talrovo.vamarketlib.autoupdate;

/**
 * Closes the spinner and ends the flow after the download error.
 */
class ApkErrorRunnable implements Runnable {
	
	final AutoUpdater owner;
	
	ApkErrorRunnable(AutoUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.dismissProgress();
		owner.notifyCompleted();
	}

}
