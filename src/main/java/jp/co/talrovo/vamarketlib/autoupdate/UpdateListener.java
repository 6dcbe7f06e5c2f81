package jp.co.talrovo.vamarketlib.autoupdate;

/**
 * Every end of the flow except the cancel button arrives as onUpdateFailed.
 */
public interface UpdateListener {
	public void onUpdateFailed();
	public void onUpdateCancelled();
}
