/*
 * Keeps a set of UpdateListener objects and passes each updater event to all of them. The HashSet
 * ignores duplicates and gives no call order.
 */
package jp.co.talrovo.updater;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ListenerDispatcher {
	/**
	 * Raw set; addListener accepts only UpdateListener, so the casts in the notify methods hold.
	 */
	private Set listeners = new HashSet();
	
	public void notifyDownloadFinished() {
		Iterator listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext()) {
			((UpdateListener)listenerIterator.next()).onDownloadFinished();
		}
	}

	public void notifyUpdateAvailable(String changes) {
		Iterator listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext()) {
			((UpdateListener)listenerIterator.next()).onUpdateAvailable(changes);
		}
	}

	public void addListener(UpdateListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void notifyDownloadFailed() {
		Iterator listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext()) {
			((UpdateListener)listenerIterator.next()).onDownloadFailed();
		}
	}

	public void notifyNoUpdate() {
		Iterator listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext()) {
			((UpdateListener)listenerIterator.next()).onNoUpdate();
		}
	}
}
