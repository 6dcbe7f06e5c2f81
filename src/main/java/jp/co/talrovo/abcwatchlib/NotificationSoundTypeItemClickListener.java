/*
 * Turns a tap on the sound-type list into a pending choice. Positions 0 to 2 are stored in the
 * fragment's selectedSoundType and confirmed through a dialog. Any other position closes the
 * fragment without saving.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;
import android.widget.AdapterView;

class NotificationSoundTypeItemClickListener implements AdapterView.OnItemClickListener  
{
	final NotificationSoundTypeFragment owner;
	
	NotificationSoundTypeItemClickListener(NotificationSoundTypeFragment owner) 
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
    	
    	// Position 3, the cancel row of the extended list, takes this branch.
    	if ((index < 0) || (index > 2))
    	{
    		owner.close(false);
    		return;
    	}

    	// Stored before the dialog opens so that close(true), called from the dialog's OK, finds
    	// it.
    	owner.selectedSoundType = index;

    	String soundTypeName;
    	switch (index)
    	{
    	case 0:
    		soundTypeName = "キャラクターボイス";
    		break;
    	case 1:
    		soundTypeName = "システムの通知音";
    		break;
    	default:
    		soundTypeName = "鳴らさない";
    		break;
    	}
    	
		// 確認を表示
		AppUtils.showConfirmDialog(owner.getActivity(), 
				"dialog_nsts_confirmation", 
				true,
				"確認", 
				"「" + soundTypeName + "」でよろしいですか？",
				"OK",
				"キャンセル",
				new NotificationSoundConfirmListener(this));
    }
}
