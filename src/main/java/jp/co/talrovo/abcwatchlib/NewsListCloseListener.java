/*
 * Close button handler; it closes the list only when canOpen is true, that is, while open with no
 * detail fragment showing.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class NewsListCloseListener implements View.OnClickListener {

    final NewsListFragment fragment;

    NewsListCloseListener(NewsListFragment fr){
        this.fragment = fr;
    }

    @Override
    public void onClick( View view ) {
        if (fragment.canOpen()) {
            fragment.close();
        }
    }
}
