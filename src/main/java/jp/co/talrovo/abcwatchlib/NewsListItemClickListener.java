/*
 * Opens the tapped row's item in a detail view, only when canOpen allows, so a tap while a detail
 * view is showing does nothing.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;
import android.widget.AdapterView;

class NewsListItemClickListener implements AdapterView.OnItemClickListener {

    final NewsListFragment fragment;

    NewsListItemClickListener(NewsListFragment fr){
        this.fragment = fr;
    }

    @Override
    public void onItemClick( AdapterView parent, View view, int position, long id ) {
        if( fragment.canOpen() ) {
            fragment.openNewsAt( position );
        }
    }
}
