/*
 * Answers the confirmation dialog raised by a sound-type item click: OK closes the fragment with
 * saving, and cancel leaves it open.
 */
package jp.co.talrovo.abcwatchlib;

class NotificationSoundConfirmListener implements ConfirmDialogListener
{
	final NotificationSoundTypeItemClickListener owner;
	
	NotificationSoundConfirmListener(NotificationSoundTypeItemClickListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onOk()  
	{
		// Reaches the fragment through the item click listener's own owner field.
		owner.owner.close(true);
	}
	
	@Override
	public void onCancel() 
	{
	}
}
