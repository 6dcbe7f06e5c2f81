/*
 * Handles the back key for the voice list. On its press it closes the fragment through canClose()
 * and close(), and returns true so the press is consumed even during a close. The release and all
 * other keys return false.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.KeyEvent;
import android.view.View;

class VoiceListKeyListener implements View.OnKeyListener 
{
	final VoiceListFragment owner;
	
	VoiceListKeyListener(VoiceListFragment owner) 
	{
		this.owner = owner;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
        boolean ret = false;

        if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) )
        {
            if(owner.canClose()) 
            {
            	owner.close();
            }

            ret = true;
        }
        
        return ret;
	}
}
