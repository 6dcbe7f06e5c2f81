/*
 * Sends the shown item's title and URL, joined by a newline, as plain text through an ACTION_SEND
 * intent. The item is looked up through the fragment's position at click time.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.Intent;
import android.view.View;

class NewsDetailShareListener implements View.OnClickListener {

    final NewsDetailAdapter adapter;

    NewsDetailShareListener(NewsDetailAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    public void onClick( View v ) {
        NewsItem newsInfo = NewsVisualCache.newsItems.get(adapter.fragment.position);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, newsInfo.title + "\n" + newsInfo.url);
        intent.setType("text/plain");
        AppUtils.logMessage( "[ABCLibFragmentNewsDetail]", "Twitter 起動" );
        adapter.fragment.startActivity( intent );
    }
}
