/*
 * Abstract base whose hooks all do nothing by default; createDialog returns null unless a subclass
 * overrides it.
 */
package jp.co.talrovo.vamarketlib.dialog;

import android.app.Dialog;
import android.os.Bundle;

public abstract class DialogCallbacks {
	
	public Dialog createDialog(int id, Bundle args) {
		return null;
	}
	public void dispatchEvent() {}
	public void prepareDialog(int id, Dialog dialog, Bundle args) {}
	public void onResume() {}
	public void onPause() {}

}
