/*
 * Shows the shared news list and opens a detail view for a tapped item through the host
 * ABCLibActivityMain. Taps, the close and read-all buttons and the back key are all ignored while
 * the list is closed or the activity holds a detail fragment. When the enter animation of an open
 * transition ends, the item whose id was passed as open_news_idx opens automatically. close runs
 * at most once.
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

public class NewsListFragment extends Fragment {
    private NewsListCallback listener = null;
    /**
     * Set by close; only onCreate clears it, so rebuilding the view does not reopen a closed list.
     */
    private boolean closed = false;
    private View rootView = null;
    private NewsListAdapter adapter = null;
    private ListView listView = null;

    /**
     * Used when the system re-creates the fragment; it then has no listener.
     */
    public NewsListFragment() {
    }

    public NewsListFragment( NewsListCallback listener ) {
        this.listener = listener;
    }

    /**
     * endCallback true, from onDestroyView, drops the listener and keeps closed; false, from
     * onCreate, reopens the list. Both clear the view references.
     */
    private void reset( boolean endCallback ){
        if (endCallback) {
            listener = null;
        }else {
            closed = false;
        }
        rootView = null;
        adapter = null;
        listView = null;
    }

    /**
     * Sends the item index along with the first visible row and its top offset to showNewsDetail.
     * For example, row 3 scrolled up by 20 px gives firstPos 3 and top -20.
     */
    final void openNewsAt( int position ){
        if ( NewsVisualCache.newsItems != null ) {
            int firstPos = listView.getFirstVisiblePosition();
            int top = listView.getChildAt(0).getTop();
            ((ABCLibActivityMain) getActivity()).showNewsDetail(position, firstPos, top );
        }
    }

    /**
     * Returns false once the list is closed or while the activity's newsDetailFragment field is
     * set; every user action in this list is gated on it.
     */
    final boolean canOpen(){
        if( closed ){
            return false;
        }else{
            return ((ABCLibActivityMain) getActivity()).newsDetailFragment == null;
        }
    }

    /**
     * Runs only once. It detaches the adapter and saves read and new state before telling the
     * listener the list closed; the listener is then dropped.
     */
    final void close(){
        if ( !closed ) {
            closed = true;
            listView.setAdapter(null);
            adapter = null;
            NewsVisualCache.saveNewsState( getActivity() );

            if ( listener != null ) {
                listener.onClosed();
                listener = null;
            } else {
                // Re-created by the system with no listener: the fragment removes itself.
                getFragmentManager().beginTransaction().remove(this).commit();
            }
        }
    }

    /**
     * open_news_idx holds a news id, not an index; it is mapped through findIndexById, and a
     * negative id or a lookup result below 0 opens nothing.
     */
    final void openRequestedNews(){
        long openNewsIdx = getArguments().getLong("open_news_idx");
        if( openNewsIdx >= 0L ){
            int idx = NewsVisualCache.findIndexById( openNewsIdx );
            if( idx >= 0 ){
                openNewsAt( idx );
            }
        }
    }

    /**
     * Does nothing while no view exists, because reset clears adapter.
     */
    public void refreshList(){
        if ( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignored once the view is gone; otherwise animates the list to the index.
     */
    public void scrollToPosition( int position ){
        if( listView != null ){
            listView.smoothScrollToPosition( position );
        }
    }

    /**
     * 初期化処理。作成時に呼ばれる
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        AppUtils.logMessage( "[ABCLibFragmentNewsList]", "onCreate" );
        reset( false );
        super.onCreate( savedInstanceState );
    }

    @Override
    public Animation onCreateAnimation ( int transit, boolean enter, int nextAnim ) {
        Animation result = null;
        // Only the entering animation of an open transition gets NewsListAnimationListener. The
        // automatic open therefore runs when the list appears, not on close transitions or other
        // transits.
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ){
            if (enter) {
                result = AnimationUtils.loadAnimation( getActivity(), AnimIds.open_anime_bottom);
                result.setAnimationListener( new NewsListAnimationListener( this ) );
            } else {
                result = AnimationUtils.loadAnimation( getActivity(), AnimIds.close_anime_bottom);
            }
        }else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ){
            if (enter) {
                result = AnimationUtils.loadAnimation( getActivity(), AnimIds.open_anime_bottom);
            } else {
                result = AnimationUtils.loadAnimation( getActivity(), AnimIds.close_anime_bottom);
            }
        }else{
            result = super.onCreateAnimation ( transit, enter, nextAnim );
        }

        return result;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        AppUtils.logMessage( "[ABCLibFragmentNewsList]", "onCreateView" );
        rootView = inflater.inflate ( LayoutIds.fragment_news_list, container, false );

        rootView.setFocusable( true );
        rootView.setFocusableInTouchMode( true );
        rootView.requestFocus();

        rootView.setOnKeyListener( new NewsListKeyListener( this ) );

        ImageView button = (ImageView)rootView.findViewById( ViewIds.news_list_fragment_close_button );
        button.setOnClickListener( new NewsListCloseListener( this ) );

        button = (ImageView)rootView.findViewById( ViewIds.news_list_fragment_read_all );
        button.setOnClickListener( new NewsListReadAllListener( this ) );

        // The adapter reads NewsVisualCache.newsItems directly, so it starts with whatever items
        // are loaded now.
        adapter = new NewsListAdapter( this, getActivity() );

        listView = (ListView)rootView.findViewById( ViewIds.news_list_fragment_list_view );
        listView.setAdapter( adapter );
        listView.setOnItemClickListener( new NewsListItemClickListener( this ) );

        return rootView;
    }

    /**
     * 終了時に呼ばれる
     */
    @Override
    public void onDestroyView () {
        super.onDestroyView();
        reset(true);
    }
}
