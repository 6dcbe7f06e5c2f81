/*
 * Closes the voice list fragment on click, unless canClose() reports that a close is already under
 * way.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class VoiceListCloseClickListener implements View.OnClickListener 
{
	final VoiceListFragment owner;
	
	VoiceListCloseClickListener(VoiceListFragment owner) 
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		// check can close
        if (owner.canClose()) 
        {
        	owner.close();
        }
	}
}
