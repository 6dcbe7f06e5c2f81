/*
 * Plays the tapped voice. The list position indexes owner.voiceItems directly, which matches the
 * adapter's row order, and taps are ignored once the fragment is closing.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;
import android.widget.AdapterView;

class VoiceListItemClickListener implements AdapterView.OnItemClickListener 
{
	final VoiceListFragment owner;
	
	VoiceListItemClickListener(VoiceListFragment owner) 
	{
		this.owner = owner;
	}
	
	@Override
    public void onItemClick(AdapterView parent, View v, int index, long id) 
    {
		if (!owner.canClose())
		{
			return;
		}
    	
		VoiceItem voiceItem = (VoiceItem)owner.voiceItems.get(index);
		
		// ボイスを再生
		AppUtils.playVoiceFile(owner.getActivity(), voiceItem.fileName, false);
    }
}
