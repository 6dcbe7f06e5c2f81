/*
 * Opens the shown item's URL with an ACTION_VIEW intent. The item is looked up through the
 * adapter's fragment position at click time, so the link follows navigation. The button is visible
 * only when the URL is non-empty.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class NewsDetailLinkListener implements View.OnClickListener {

    final NewsDetailAdapter adapter;

    NewsDetailLinkListener(NewsDetailAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    public void onClick( View v ) {
        NewsItem newsInfo = NewsVisualCache.newsItems.get(adapter.fragment.position);
        Uri uri = Uri.parse(newsInfo.url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        AppUtils.logMessage( "[ABCLibFragmentNewsDetail]", "ブラウザ起動 : " + newsInfo.url );
        adapter.fragment.startActivity( intent );
    }
}
