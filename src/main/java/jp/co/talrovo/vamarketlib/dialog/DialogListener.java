/*
 * Single-event listener that ActivityDialogCallbacks calls on its activity at every resume.
 */
package jp.co.talrovo.vamarketlib.dialog;

import java.util.EventListener;

public interface DialogListener extends EventListener {
	public void onEvent();
}
