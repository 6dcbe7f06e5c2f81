/*
 * Shows a panel whose cancel button and back key are handed to CloseClickListener and
 * BackKeyListener, using the open_anime_fade and close_anime_fade animations. close runs at most
 * once: it notifies the ClosedCallback and drops it. When the system re-created the fragment
 * without a listener, close removes the fragment instead. The closed flag survives view
 * destruction and is cleared only in onCreate.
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

public class NewsRequestFragment extends Fragment {
    /**
     * Fired from close at most once, then set to null.
     */
    private ClosedCallback listener = null;
    /**
     * Set once by close; reset(false) in onCreate is the only place that clears it.
     */
    private boolean closed = false;
    private View rootView = null;

    /**
     * Used when the system re-creates the fragment; it then has no listener.
     */
    public NewsRequestFragment() {
    }

    public NewsRequestFragment( ClosedCallback listener ) {
        this.listener = listener;
    }

    /**
     * endCallback true drops only the listener and keeps closed; false clears closed; both release
     * the root view.
     */
    private void reset( boolean endCallback ){
        if (endCallback) {
            listener = null;
        }else {
            closed = false;
        }
        rootView = null;
    }

    final boolean isOpen(){
        return !closed;
    }

    final void close(){
        if ( !closed ) {
            closed = true;
            if( listener != null ) {
                listener.onClosed();
                listener = null;
            } else {
                // Re-created by the system with no listener: the fragment removes itself.
                getFragmentManager().beginTransaction().remove(this).commit();
            }
        }
    }

    /**
     * 初期化処理。作成時に呼ばれる
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        AppUtils.logMessage( "[ABCLibFragmentNewsRequest]", "onCreate" );
        reset( false );
        super.onCreate( savedInstanceState );
    }

    @Override
    public Animation onCreateAnimation ( int transit, boolean enter, int nextAnim ) {
        // Open and close transitions use the same pair: open_anime_fade for the entering fragment
        // and close_anime_fade for the leaving one. Other transits fall back to the default.
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ){
            if (enter) {
                return AnimationUtils.loadAnimation( getActivity(), AnimIds.open_anime_fade);
            } else {
                return AnimationUtils.loadAnimation( getActivity(), AnimIds.close_anime_fade);
            }
        }else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ){
            if (enter) {
                return AnimationUtils.loadAnimation( getActivity(), AnimIds.open_anime_fade);
            } else {
                return AnimationUtils.loadAnimation( getActivity(), AnimIds.close_anime_fade);
            }
        }else{
            return super.onCreateAnimation ( transit, enter, nextAnim );
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        AppUtils.logMessage( "[ABCLibFragmentNewsRequest]", "onCreateView" );
        rootView = inflater.inflate ( LayoutIds.fragment_news_request, container, false );

        rootView.setFocusable( true );
        rootView.setFocusableInTouchMode( true );
        // Focus is requested so the root's key listener receives the back key.
        rootView.requestFocus();

        rootView.setOnKeyListener( new BackKeyListener( this ) );

        // The cancel button is the only control wired here.
        ImageView button = (ImageView)rootView.findViewById( ViewIds.news_request_fragment_cancel_button );
        button.setOnClickListener( new CloseClickListener( this ) );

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
