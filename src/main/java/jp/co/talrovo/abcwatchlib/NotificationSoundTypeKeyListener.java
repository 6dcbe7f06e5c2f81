/*
 * Consumes every key event that the fragment's root view receives; in the extended list, any such
 * event, whether press or release, closes the fragment without saving.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.KeyEvent;
import android.view.View;

class NotificationSoundTypeKeyListener implements View.OnKeyListener 
{
	final NotificationSoundTypeFragment owner;
	
	NotificationSoundTypeKeyListener(NotificationSoundTypeFragment owner) 
	{
		this.owner = owner;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (owner.extendedList)
		{
			owner.close(false);
		}
		
		return true;
	}
}
