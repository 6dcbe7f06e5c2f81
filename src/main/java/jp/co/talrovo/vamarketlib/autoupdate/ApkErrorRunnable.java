package jp.co.talrovo.vamarketlib.autoupdate;

/**
 * Closes the spinner and reports the download error as a failure.
 */
class ApkErrorRunnable implements Runnable {
	
	final AutoUpdater owner;
	
	ApkErrorRunnable(AutoUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.dismissProgress();
		owner.notifyFailure();
	}

}
