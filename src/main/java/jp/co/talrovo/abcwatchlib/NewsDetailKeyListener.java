/*
 * Handles the back key for the detail view. On key down it closes the fragment if it is still open
 * and reports the event as handled even when already closed. Key up and other keys return false.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.KeyEvent;
import android.view.View;

class NewsDetailKeyListener implements View.OnKeyListener {

    final NewsDetailFragment fragment;

    NewsDetailKeyListener( NewsDetailFragment fr){
        this.fragment = fr;
    }

    @Override
    public boolean onKey( View v, int keyCode, KeyEvent event ) {
        boolean processed = false;
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            if( event.getAction() == KeyEvent.ACTION_DOWN ){
                if (fragment.isOpen()) {
                    fragment.close();
                }
                processed = true;
            }
        }
        return processed;
    }
}
