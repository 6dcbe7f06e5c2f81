package jp.co.talrovo.vamarketlib.autoupdate;

/**
 * Having no update is reported through onUpdateCompleted as well.
 */
class NoUpdateRunnable implements Runnable {
	
	final AutoUpdater owner;
	
	NoUpdateRunnable(AutoUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.dismissProgress();
		owner.notifyCompleted();
	}

}
