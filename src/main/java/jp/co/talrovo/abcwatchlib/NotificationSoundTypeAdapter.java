/*
 * Supplies the rows of the sound-type list: a fixed set of three or four labelled rows with no
 * backing data, whose count depends on the owning fragment's extendedList flag. Row positions
 * match the indexes that the item click listener turns into sound types 0 to 2.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class NotificationSoundTypeAdapter extends ArrayAdapter 
{
	// --------------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------------
	
	// parent fragment
	final NotificationSoundTypeFragment owner;
	
	// --------------------------------------------------------------------------------------------
	// implementation
	// --------------------------------------------------------------------------------------------

	public NotificationSoundTypeAdapter(NotificationSoundTypeFragment parent, Context context) 
	{
		// Resource id 0 is passed because getView inflates its own layout and never uses the
		// superclass's.
		super(context, 0);
		
		this.owner = parent; 
	}

	@Override
	public int getCount()
	{
		// The fourth row exists only in the extended list; its position 3 is the one that the item
		// click listener treats as closing without a choice.
		return owner.extendedList ? 4 : 3;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
        // view 取得
		if (view == null)
		{
			final LayoutInflater inflater = (LayoutInflater)owner.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled view is reused as it is, because every row shares this layout and only
			// the title text changes.
			view = inflater.inflate(LayoutIds.item_notification_sound_type_select2, null);
		}
		
		final TextView title = (TextView)view.findViewById(ViewIds.nsts_title);
		
		switch (position)
		{
		case 0:
			{
				title.setText("キャラクターボイス");
			}
			break;
			
		case 1:
			{
				title.setText("システムの通知音");
			}
			break;
			
		case 2:
			{
				title.setText("鳴らさない");
			}
			break;
			
		// Only position 3 reaches here, since getCount never exceeds 4.
		default:
			{
				title.setText("キャンセル");
			}
			break;
		}

		return view; 
	}
}
