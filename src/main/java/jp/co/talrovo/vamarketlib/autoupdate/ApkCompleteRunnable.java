package jp.co.talrovo.vamarketlib.autoupdate;

/**
 * After handing the APK to the installer the flow ends with onUpdateCompleted.
 */
class ApkCompleteRunnable implements Runnable {
	
	final AutoUpdater owner;
	
	ApkCompleteRunnable(AutoUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.dismissProgress();
		owner.downloader.installApk();
		owner.notifyCompleted();
	}

}
