/*
 * Back key handler for the list. Key down closes it when canOpen is true, and it is reported as
 * handled even when canOpen is false and nothing closes. Other events return false.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.KeyEvent;
import android.view.View;

class NewsListKeyListener implements View.OnKeyListener {

    final NewsListFragment fragment;

    NewsListKeyListener( NewsListFragment fr){
        this.fragment = fr;
    }

    @Override
    public boolean onKey( View v, int keyCode, KeyEvent event ) {
        boolean processed = false;
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            if( event.getAction() == KeyEvent.ACTION_DOWN ){
                if (fragment.canOpen()) {
                    fragment.close();
                }
                processed = true;
            }
        }
        return processed;
    }
}
