/*
 * Steps the detail view one index toward 0, only when above 0 and still open; onCreateView wires
 * it to the next button.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class NewsDetailPrevListener implements View.OnClickListener {

    final NewsDetailFragment fragment;

    NewsDetailPrevListener(NewsDetailFragment fr){
        this.fragment = fr;
    }

    @Override
    public void onClick( View v ) {
        if ( fragment.position > 0 ) {
            if(fragment.isOpen()) {
                fragment.moveToNews(-1, true);
            }
        }
    }
}
