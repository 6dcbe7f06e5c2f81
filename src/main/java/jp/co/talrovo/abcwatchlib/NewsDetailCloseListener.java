/*
 * Close button handler for the detail view; it closes the fragment only while the fragment is
 * still open.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class NewsDetailCloseListener implements View.OnClickListener {

    final NewsDetailFragment fragment;

    NewsDetailCloseListener(NewsDetailFragment fr){
        this.fragment = fr;
    }

    @Override
    public void onClick( View view ) {
        if (fragment.isOpen()) {
            fragment.close();
        }
    }
}
