/*
 * Shows a list for choosing a notification sound type and stores the chosen index in default
 * shared preferences. onCreateView builds the list and attaches the adapter, an item click
 * listener and a key listener. An item click records the choice in selectedSoundType and opens a
 * confirmation dialog whose OK calls close(true). close() saves when asked, then either calls the
 * DismissCallback given to the constructor or removes the fragment itself. The closing flag makes
 * close() run once, and canClose() also refuses while the confirmation dialog is showing.
 */
package jp.co.talrovo.abcwatchlib;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class NotificationSoundTypeFragment extends Fragment 
{
	// --------------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------------

    // private data
    private DismissCallback closedCallback = null;
    /**
     * Set by close() so that later calls and item clicks are ignored; only clearState(false) in
     * onCreate resets it.
     */
    private boolean closing = false;
	
	// fragment view
	private View rootView = null;
	
	// child views
	private NotificationSoundTypeAdapter adapter = null;
	private ListView listView = null;
	/**
	 * Index chosen by the user, or -1 when nothing has been chosen; close(true) saves it only when
	 * it is 0, 1 or 2.
	 */
	int selectedSoundType = -1;
	
	// options
	boolean extendedList = false;
	
	// --------------------------------------------------------------------------------------------
	// implementation
	// --------------------------------------------------------------------------------------------
	
    /**
     * Used when the system re-creates the fragment; it then has no callback.
     */
    public NotificationSoundTypeFragment()
    {
        super();
    }

    /**
     * extendedList adds a fourth, cancel row to the list and removes one text view; callback
     * receives the close notice instead of the fragment removing itself.
     */
    public NotificationSoundTypeFragment(boolean extendedList, DismissCallback callback) 
    {
        super();

        this.extendedList = extendedList;
        this.closedCallback = callback;
    }
    
    /**
     * clearCallback picks which of the two flags survives. onCreate passes false, so the
     * constructor's callback is kept while closing is reset. onDestroyView passes true, so the
     * callback is dropped while closing stays as it was.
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

        // clear other data
        selectedSoundType = -1;
    }

    // can close
    final boolean canClose()
    {
        if (closing) return false;
        
        // The tag matches the one the item click listener gives the confirmation dialog, so no
        // second choice can start while that dialog is open.
        final boolean isShown = AppUtils.hasFragment(getActivity(), "dialog_nsts_confirmation");
        if (isShown) return false;
        return true;
    }

    // close
    final void close(boolean save) 
    {
    	if (closing) return;

        // Set before any other work so that a second close() from another listener returns at
        // once.
        closing = true;

        // close() needs listView, which is set only between onCreateView and onDestroyView.
        listView.setAdapter(null);
        adapter = null;

        // save
        if (save) 
        {
        	// A value of -1, or any value outside 0 to 2, writes nothing, so the stored preference
        	// keeps its old value.
        	if ((selectedSoundType >= 0) && (selectedSoundType <= 2))
        	{
	        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		        final SharedPreferences.Editor editor = prefs.edit();
		        editor.putInt("notification_sound_type", selectedSoundType);
		        // commit() writes synchronously, so the value is stored before the callback below
		        // runs.
		        editor.commit();
        	}
        }
         	
        // notify callback
        if (closedCallback != null) 
        {
        	closedCallback.onClosed();
        	// Cleared after the call so the callback cannot fire twice.
        	closedCallback = null;
        }
        else
        {
        	// Re-created by the system with no callback: the fragment removes itself.
        	getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        AppUtils.logMessage("[ABCLibFragmentNotificationSoundTypeSelect]", "onCreate");
        
        // clear state
        clearState(false);

        // State is reset before super.onCreate, so closing starts false and the callback set by
        // the constructor is kept.
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) 
    {
        // Open and close transitions both fade the entering fragment in and the leaving one out;
        // any other transition uses the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        {
            if (enter) 
            {
                return AnimationUtils.loadAnimation(getActivity(), AnimIds.open_anime_fade);
            } 
            else 
            {
                return AnimationUtils.loadAnimation(getActivity(), AnimIds.close_anime_fade);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
        {
            if (enter) 
            {
                return AnimationUtils.loadAnimation(getActivity(), AnimIds.open_anime_fade);
            } 
            else 
            {
                return AnimationUtils.loadAnimation(getActivity(), AnimIds.close_anime_fade);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	AppUtils.logMessage("[ABCLibFragmentNotificationSoundTypeSelect]", "onCreateView");
        rootView = inflater.inflate(LayoutIds.fragment_notification_sound_type_select, container, false);

        // key listener
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
    	// The root view must hold focus for NotificationSoundTypeKeyListener to receive key
    	// events.
    	rootView.requestFocus();
    	rootView.setOnKeyListener(new NotificationSoundTypeKeyListener(this));
        
    	// view
    	if (extendedList)
    	{
    		final LinearLayout layout = (LinearLayout)rootView.findViewById(ViewIds.nsts_item_layout);
    		// The extended list drops this text view from its layout.
    		layout.removeView((TextView)rootView.findViewById(ViewIds.nsts_text3));
    	}
    	
    	// adapter
    	adapter = new NotificationSoundTypeAdapter(this, getActivity());
    	
        // list view
        listView = (ListView)rootView.findViewById(ViewIds.nsts_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new NotificationSoundTypeItemClickListener(this));
        
    	return rootView;
    }

    @Override
	public void onDestroyView() 
	{
        // clear state
        super.onDestroyView();
        // Runs after super.onDestroyView. The callback is dropped but closing is left set, so a
        // closed fragment stays closed until onCreate runs again.
        clearState(true);
	}
    
    // --------------------------------------------------------------------------------------------
}
