/*
 * Supplies one row per VoiceItem in the owning fragment's voiceItems list, in list order. Items
 * with a date use a two-field layout and items without use a one-field layout. getView reuses a
 * recycled view only when its layout matches.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class VoiceListAdapter extends ArrayAdapter 
{
	// --------------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------------
	
	// parent fragment
	final VoiceListFragment owner;
	
	// --------------------------------------------------------------------------------------------
	// implementation
	// --------------------------------------------------------------------------------------------

	public VoiceListAdapter(VoiceListFragment parent, Context context) 
	{
		// Resource id 0 is unused because getView inflates its own layouts; rows come from
		// owner.voiceItems, not from the superclass storage.
		super(context, 0);
		
		this.owner = parent; 
	}

	@Override
	public int getCount()
	{
		// voiceItems is null before onCreateView builds it and after onDestroyView, so the list
		// shows no rows at those times.
		if (owner.voiceItems == null) return 0;
		return owner.voiceItems.size();
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		if (owner.voiceItems == null) return null;

		// data
		final VoiceItem voiceItem = (VoiceItem)owner.voiceItems.get(position);
		
		// view 取得（レイアウトの種類が違ったら取得し直す）
		if (view != null)
		{
			// The presence of the date view tells which layout a recycled view came from. A dated
			// item needs that view, and an undated item must not have it. For example, a recycled
			// dated row offered for an undated item is discarded and a fresh one-field row is
			// inflated.
			boolean needReget = false;
			TextView date = (TextView)view.findViewById(ViewIds.voice_list_item_date);
			
			if (voiceItem.date != null)
			{
				if (date == null) needReget = true;
			}
			else
			{
				if (date != null) needReget = true;
			}
			
			if (needReget)
			{
				view = null;
			}
		}
		
		// view 取得
		if (view == null)
		{
			final LayoutInflater inflater = (LayoutInflater)owner.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (voiceItem.date != null)
			{
				view = inflater.inflate(LayoutIds.item_voice_list2, null);
			}
			else
			{
				view = inflater.inflate(LayoutIds.item_voice_list, null);
			}
		}
		
		final TextView title = (TextView)view.findViewById(ViewIds.voice_list_item_title);
		title.setText(voiceItem.title);
		
		if (voiceItem.date != null)
		{
			final TextView date = (TextView)view.findViewById(ViewIds.voice_list_item_date);
			// The date text is set only when the view has a date field.
			if (date != null)
			{
				date.setText(voiceItem.date);
			}
		}
		
		return view; 
	}
}
