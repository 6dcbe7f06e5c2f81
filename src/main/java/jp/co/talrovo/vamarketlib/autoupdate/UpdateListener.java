package jp.co.talrovo.vamarketlib.autoupdate;

/**
 * Every end of the flow except the cancel button arrives as onUpdateCompleted.
 */
public interface UpdateListener {
	public void onUpdateCompleted();
	public void onUpdateCancelled();
}
