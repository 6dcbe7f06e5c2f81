/*
 * Steps the detail view one index higher in newsItems, only when that index exists and the
 * fragment is still open; onCreateView wires it to the befor button.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class NewsDetailNextListener implements View.OnClickListener {

    final NewsDetailFragment fragment;

    NewsDetailNextListener(NewsDetailFragment fr){
        this.fragment = fr;
    }

    @Override
    public void onClick( View v ) {
        if ( fragment.position < NewsVisualCache.newsItems.size() -1 ){
            if( fragment.isOpen() ) {
                fragment.moveToNews(1, true);
            }
        }
    }
}
