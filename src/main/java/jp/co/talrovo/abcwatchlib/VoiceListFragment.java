/*
 * Shows a list of voice clips for every character and plays the tapped one. onCreateView calls
 * loadVoiceItemsFromActivity, which walks ABCLibActivityMain.characterList and appends each
 * character's items through buildVoiceItems. It then attaches a VoiceListAdapter that reads
 * voiceItems directly. The item click listener indexes the same list, so adapter positions and
 * list indexes agree. The close button and back key go through canClose() and close(); close()
 * runs once because of the closing flag, then either calls the VoiceListDismissCallback or removes
 * the fragment itself.
 */
package jp.co.talrovo.abcwatchlib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

public class VoiceListFragment extends Fragment 
{
	// --------------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------------

    // private data
    private VoiceListDismissCallback closedCallback = null;
    /**
     * Set by close(); only clearState(false) in onCreate resets it.
     */
    private boolean closing = false;
	
	// fragment view
	private View rootView = null;
	
	// child views
	private VoiceListAdapter adapter = null;
	private ListView listView = null;
	
	// voice list data
	ArrayList voiceItems = null; 
	
	// --------------------------------------------------------------------------------------------
	// implementation
	// --------------------------------------------------------------------------------------------

    /**
     * Used when the system re-creates the fragment; it then has no callback.
     */
    public VoiceListFragment()
    {
        super();
    }

    /**
     * callback receives the close notice instead of the fragment removing itself; only the
     * no-argument constructor leaves it null.
     */
    public VoiceListFragment(VoiceListDismissCallback callback) 
    {
        super();

        this.closedCallback = callback;
    }
    
    /**
     * onCreate passes false, so the constructor's callback survives while closing resets.
     * onDestroyView passes true, so the callback is dropped while closing stays set. voiceItems is
     * cleared in both cases, which makes the adapter report zero rows.
     */
    private void clearState(boolean clearCallback)
    {
        // clear callback and closing state
        if (clearCallback) closedCallback = null;
        else closing = false;

        // clear fragment view
        rootView = null;

        // clear child views
        adapter = null;
        listView = null;
        
        // clear voice list data
        voiceItems = null; 
    }

    /**
     * Appends one character's items to voiceItems without clearing it, in a fixed order: alarms,
     * notification voices, touch voices, weekday voices, then dated daily and memorial voices.
     * voiceItems must already be non-null. A character other than 3 gets 28 undated items (12 + 3
     * + 6 + 7). Character 3 gets 40, because its weekdays add odd-day variants and, for the first
     * five days, holiday variants. Dated items are added only when their date and file checks
     * pass.
     */
    private void buildVoiceItems(int characterId, String voiceName)
    {
    	// アラーム
    	int alarmNo = 1;
    	// Three time bands of four alarms each, numbered 01 to 12 across the bands; band i sets
    	// the time range in the title and in the file name. For example, characterId 2, i 1 and j
    	// 3 give alarm 08 with the file abcwn_voice_alarm_02_01_03.ogg.
    	for (int i = 0; i < 3; i++)
    	{
    		for (int j = 0; j < 4; j++)
    		{
        		VoiceItem voiceItem = new VoiceItem();
    			
    			voiceItem.title = voiceName; 
    			voiceItem.title += " アラーム " + String.format(Locale.JAPANESE, "%02d", alarmNo);
    			switch (i)
    			{
    			case 0: 
    				voiceItem.title += " [06:00-11:59]";
    				break;
    			case 1: 
    				voiceItem.title += " [12:00-23:59]";
    				break;
    			case 2: 
    				voiceItem.title += " [00:00-05:59]";
    				break;
    			}
    			
    			voiceItem.date = null;
    			voiceItem.fileName = String.format(Locale.JAPANESE, "abcwn_voice_alarm_%02d_%02d_%02d.ogg", characterId, i, j);
    			
    			voiceItems.add(voiceItem);
    			
    			alarmNo++;
    		}
    	}
    	
    	// 通知ボイス
    	int notificationNo = 1;
    	// Three notification voices numbered 01 to 03, with files indexed by i alone.
    	for (int i = 0; i < 3; i++)
    	{
    		VoiceItem voiceItem = new VoiceItem();
			
			voiceItem.title = voiceName; 
			voiceItem.title += " 通知ボイス " + String.format(Locale.JAPANESE, "%02d", notificationNo);
			voiceItem.date = null;
			voiceItem.fileName = String.format(Locale.JAPANESE, "abcwn_voice_notification_%02d_%02d.ogg", characterId, i);
			
			voiceItems.add(voiceItem);
			
			notificationNo++;
    	}

    	// タッチボイス
    	int touchNo = 1;
    	// Two groups of three touch voices, numbered 01 to 06 across the groups.
    	for (int i = 0; i < 2; i++)
    	{
    		for (int j = 0; j < 3; j++)
    		{
        		VoiceItem voiceItem = new VoiceItem();
    			
    			voiceItem.title = voiceName; 
    			voiceItem.title += " タッチボイス " + String.format(Locale.JAPANESE, "%02d", touchNo);
    			voiceItem.date = null;
    			voiceItem.fileName = String.format(Locale.JAPANESE, "abcwn_voice_touch_%02d_%02d_%02d.ogg", characterId, i, j);
    			
    			voiceItems.add(voiceItem);
    			
    			touchNo++;
    		}
    	}
    	
    	// 曜日ボイス
    	for (int i = 0; i < 7; i++)
    	{
    		VoiceItem voiceItem1 = new VoiceItem();

    		String weekTitle;
			// Index 0 is Monday through index 6 Sunday in the title, and the file name uses the
			// same index.
			switch (i)
			{
			case 0: 
				weekTitle = voiceName + " 月曜日";
				break;
			case 1:
				weekTitle = voiceName + " 火曜日";
				break;
			case 2: 
				weekTitle = voiceName + " 水曜日";
				break;
			case 3: 
				weekTitle = voiceName + " 木曜日";
				break;
			case 4:
				weekTitle = voiceName + " 金曜日";
				break;
			case 5: 
				weekTitle = voiceName + " 土曜日";
				break;
			case 6: 
				weekTitle = voiceName + " 日曜日";
				break;
			default:
				weekTitle = voiceName;
				break;
			}
			voiceItem1.title = weekTitle;

			// character 3 has separate even-day, odd-day and holiday voices
			if (characterId == 3)
			{
				voiceItem1.title += "（偶数日）";
			}
			
			voiceItem1.date = null;
			// The format puts the variant digit and the day index side by side without padding.
			// Variant 0 is the plain voice, the even-day one for character 3. For example,
			// character 3, variant 1 and day 4 give abcwn_voice_week_03_14.ogg.
			voiceItem1.fileName = String.format(Locale.JAPANESE, "abcwn_voice_week_%02d_%d%d.ogg", characterId, 0, i);
			
			voiceItems.add(voiceItem1);

			if (characterId == 3)
			{
	    		VoiceItem voiceItem2 = new VoiceItem();

				voiceItem2.title = weekTitle + "（奇数日）";
				
				voiceItem2.date = null;
				voiceItem2.fileName = String.format(Locale.JAPANESE, "abcwn_voice_week_%02d_%d%d.ogg", characterId, 1, i);
				
				voiceItems.add(voiceItem2);

				// Indexes 5 and 6, the last two days, get no holiday variant, so character 3 adds
				// 7 + 7 + 5 = 19 weekday items.
				if ((i != 5) && (i != 6))
				{
		    		VoiceItem voiceItem3 = new VoiceItem();
	
					voiceItem3.title = weekTitle + "（祭日）";
					
					voiceItem3.date = null;
					voiceItem3.fileName = String.format(Locale.JAPANESE, "abcwn_voice_week_%02d_%d%d.ogg", characterId, 2, i);

					voiceItems.add(voiceItem3);
				}
			}
    	}
    	
    	// デイリーボイス
    	if (AppUtils.isAfterLaunchDate())
    	{
	    	// Up to five daily voices, taken from ABCLibActivityMain.dayVoices by the same index
	    	// used in the file name. An entry is skipped when it is null, when
	    	// AppUtils.isOnOrAfterDate rejects its date, or when AppUtils.voiceFileExists finds no
	    	// file for it.
	    	for (int i = 0; i < 5; i++)
	    	{
	    		VoiceItem voiceItem = new VoiceItem();
	
	    		voiceItem.title = voiceName; 
	    		
	    		// 今日日付とボイス日に変更した日付以前のもの
	    		EventInfo eventInfo = (EventInfo)ABCLibActivityMain.dayVoices.get(i);
	    		if (eventInfo == null) continue;
	    		if (!AppUtils.isOnOrAfterDate(eventInfo.year, eventInfo.month, eventInfo.day)) continue;
	    		
				voiceItem.title += " " + eventInfo.text; 
				// Dated items show month and day, so month 3 and day 14 give 3月14日. Their non-null
				// date makes the adapter use the two-field layout.
				voiceItem.date = String.format(Locale.JAPANESE, "%d月%d日", eventInfo.month, eventInfo.day);
				voiceItem.fileName = String.format(Locale.JAPANESE, "abcwn_voice_day_%02d_%02d.ogg", characterId, i);
				
				// 端末にファイルがある場合のみ
				if (!AppUtils.voiceFileExists(voiceItem.fileName)) continue;
	    			
				voiceItems.add(voiceItem);
	    	}
    	}
    	
    	// メモリアルデイボイス
    	if (AppUtils.isAfterLaunchDate())
    	{
	    	// Applies the same filtering as the daily voices to 44 entries of
	    	// ABCLibActivityMain.memorialVoices, but here the date text also carries the year.
	    	for (int i = 0; i < 44; i++)
	    	{
	    		VoiceItem voiceItem = new VoiceItem();

	    		voiceItem.title = voiceName; 
	    		
	    		// 今日日付とボイス日に変更した日付以前のもの
	    		AlarmInfo alarmInfo = (AlarmInfo)ABCLibActivityMain.memorialVoices.get(i);
	    		if (alarmInfo == null) continue;
	    		if (!AppUtils.isOnOrAfterDate(alarmInfo.year, alarmInfo.month, alarmInfo.day)) continue;

    			voiceItem.title += " " + alarmInfo.text; 
    			voiceItem.date = String.format(Locale.JAPANESE, "%d年%d月%d日", alarmInfo.year, alarmInfo.month, alarmInfo.day);
    			voiceItem.fileName = String.format(Locale.JAPANESE, "abcwn_voice_memorial_%02d_%02d.ogg", characterId, i);
    			
    			// 端末にファイルがある場合のみ
				if (!AppUtils.voiceFileExists(voiceItem.fileName)) continue;

				voiceItems.add(voiceItem);
	    	}
    	}
    }
    
    // can close
    final boolean canClose()
    {
        // No dialog blocks closing here; only a close already under way does.
        if (closing) return false;
        return true;
    }

    // close
    final void close() 
    {
    	if (closing) return;

        // Set first so that the close button and the back key cannot run the rest twice.
        closing = true;

        // close() needs listView, which is set only between onCreateView and onDestroyView.
        listView.setAdapter(null);
        adapter = null;

        // notify callback
        if (closedCallback != null) 
        {
        	closedCallback.onClosed();
        	// Dropped after the call so the callback fires once.
        	closedCallback = null;
        }
        else
        {
        	// Re-created by the system with no callback: the fragment removes itself.
        	getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    private void loadVoiceItemsFromActivity()
    {
		// A fresh list replaces any earlier one, so rebuilding the view does not duplicate items.
		voiceItems = new ArrayList();
		
		// With no character list, or an empty one, voiceItems stays empty and the adapter shows no
		// rows.
		if (ABCLibActivityMain.characterList != null)
		{
			final int listCount = ABCLibActivityMain.characterList.size();
			if (listCount > 0)
			{
				for (int i = 0; i < listCount; i++)
				{
					// Characters are handled in list order, so each character's block of items
					// follows the previous one.
					buildVoiceItems(((CharacterInfo)ABCLibActivityMain.characterList.get(i)).characterId, ((CharacterInfo)ABCLibActivityMain.characterList.get(i)).voiceName);
				}
			}
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        AppUtils.logMessage("[ABCLibFragmentVoiceList]", "onCreate");
        
        // clear state
        clearState(false);

        // State is cleared before super.onCreate; the callback set by the constructor is kept.
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) 
    {
        // Open and close transitions both use the bottom animations, giving the entering fragment
        // the open one and the leaving fragment the close one; other transitions use the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        {
            if (enter) 
            {
                return AnimationUtils.loadAnimation(getActivity(), AnimIds.open_anime_bottom);
            } 
            else 
            {
                return AnimationUtils.loadAnimation(getActivity(), AnimIds.close_anime_bottom);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
        {
            if (enter) 
            {
                return AnimationUtils.loadAnimation(getActivity(), AnimIds.open_anime_bottom);
            } 
            else 
            {
                return AnimationUtils.loadAnimation(getActivity(), AnimIds.close_anime_bottom);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	AppUtils.logMessage("[ABCLibFragmentVoiceList]", "onCreateView");
        rootView = inflater.inflate(LayoutIds.fragment_voice_list, container, false);

        // キャラクター毎のボイスデータを構築
		loadVoiceItemsFromActivity();
        
        // key listener
        rootView.setFocusable(true);
        // Focus lets the root view receive the back key handled by VoiceListKeyListener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new VoiceListKeyListener(this));

        // close button listener
        final ImageView closeButton = (ImageView)rootView.findViewById(ViewIds.voice_list_fragment_close_button);
        closeButton.setOnClickListener(new VoiceListCloseClickListener(this));
        
        final ImageView stopButton = (ImageView)rootView.findViewById(ViewIds.voice_list_fragment_stop);
        // The stop button is not gated by canClose(), so it still works during a close.
        stopButton.setOnClickListener(new VoiceListStopClickListener(this));
        
    	// adapter
    	adapter = new VoiceListAdapter(this, getActivity());
    	
        // list view
        listView = (ListView)rootView.findViewById(ViewIds.voice_list_fragment_list_view);
    	listView.setAdapter(adapter);
    	// The item click listener indexes voiceItems directly and relies on the adapter showing
    	// the items in the same order.
    	listView.setOnItemClickListener(new VoiceListItemClickListener(this));
        
    	return rootView;
    }

    @Override
	public void onDestroyView() 
	{
        // clear state
        super.onDestroyView();
        // super.onDestroyView runs first; the clear that follows drops voiceItems and the callback
        // and leaves closing set.
        clearState(true);
	}
    
    // --------------------------------------------------------------------------------------------
}
