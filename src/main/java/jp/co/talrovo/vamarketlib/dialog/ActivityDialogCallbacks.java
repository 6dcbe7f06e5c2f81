/*
 * DialogCallbacks for an Activity: it builds no dialogs, and on each resume it forwards an event
 * to the activity through its DialogListener role.
 */
package jp.co.talrovo.vamarketlib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

public class ActivityDialogCallbacks extends DialogCallbacks {
	
	/**
	 * Kept for the life of the object; release leaves this reference in place.
	 */
	private Activity activity = null;
	
	public ActivityDialogCallbacks(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Dialog createDialog(int id, Bundle args) {
		return null;
	}

	public void release() {
		
	}

	/**
	 * The cast throws ClassCastException if the activity does not implement DialogListener, and
	 * onResume fails with it.
	 */
	@Override
	public void dispatchEvent() {
		// The activity is expected to implement DialogListener
		((DialogListener)this.activity).onEvent();
	}

	@Override
	public void prepareDialog(int id, Dialog dialog, Bundle args) {
	}

	@Override
	public void onResume() {
		dispatchEvent();
	}

	@Override
	public void onPause() {
	}

}
