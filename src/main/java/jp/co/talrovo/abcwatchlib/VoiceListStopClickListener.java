/*
 * On click, calls the static SoundPlayer.releasePlayer(), whatever the fragment's closing state.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class VoiceListStopClickListener implements View.OnClickListener 
{
	final VoiceListFragment owner;
	
	VoiceListStopClickListener(VoiceListFragment owner) 
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		SoundPlayer.releasePlayer();
	}
}
