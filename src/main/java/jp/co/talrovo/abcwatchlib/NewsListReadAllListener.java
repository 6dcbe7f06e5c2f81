/*
 * Calls NewsVisualCache.markAllRead and redraws the list rows, only while canOpen is true.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class NewsListReadAllListener implements View.OnClickListener {

    final NewsListFragment fragment;

    NewsListReadAllListener(NewsListFragment fr){
        this.fragment = fr;
    }

    @Override
    public void onClick( View v ) {
        if( fragment.canOpen() ) {
            NewsVisualCache.markAllRead();
            fragment.refreshList();
        }
    }
}
