/*
 * Feeds the news detail list view a single row that shows the item the owning fragment currently
 * points at in the shared NewsVisualCache.newsItems list. The row shows date, title and body, and
 * shows link and share buttons only when the item has a URL. Those buttons' listeners read the
 * fragment's position when clicked, so they follow later moves without being rebound. No row can
 * be selected.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsDetailAdapter extends ArrayAdapter {
    final NewsDetailFragment fragment;


    public NewsDetailAdapter( NewsDetailFragment fr, Context context ){
        super( context, 0 );
        this.fragment = fr;
    }

    @Override
    public int getCount() {
        // There is one row whatever the list size; its content comes from the fragment's position,
        // not from the row position.
        if( NewsVisualCache.newsItems == null ){
            return 0;
        }else{
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        if (NewsVisualCache.newsItems == null) {
            result = null;
        } else {
            if (convertView == null) {
                // XMLレイアウトからViewを作成
                LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(LayoutIds.item_news_detail, null);
            }

            // Reads fragment.position rather than the row index, which is always 0, so the
            // fragment must hold a valid index here.
            NewsItem newsInfo = NewsVisualCache.newsItems.get(fragment.position);

            TextView textView = (TextView) convertView.findViewById( ViewIds.news_detail_item_date );
            // time is in epoch seconds, scaled to milliseconds, shown with hours 00 to 23 in the
            // device time zone.
            DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPANESE);
            // For example, time 86400 becomes 86,400,000 ms, shown as 1970/01/02 00:00 on a device
            // set to UTC.
            String timeString = sdf.format(new Date( newsInfo.time * 1000L ) );

            textView.setText(timeString);

            textView = (TextView)convertView.findViewById( ViewIds.news_detail_item_title );
            textView.setText( newsInfo.title );

            textView = (TextView)convertView.findViewById( ViewIds.news_detail_item_text );
            textView.setText( newsInfo.text );

            // A null URL and an empty URL are treated alike and hide both buttons. Visibility is
            // set in both branches because a recycled view may carry the other state.
            if( newsInfo.url == null || newsInfo.url.equals("") ) {
                ImageView linkBtn = (ImageView) convertView.findViewById(ViewIds.news_detail_button_link);
                linkBtn.setVisibility( View.GONE );
                ImageView twitBtn = (ImageView) convertView.findViewById(ViewIds.news_detail_button_twitter);
                twitBtn.setVisibility( View.GONE );
            } else {
                ImageView btn = (ImageView) convertView.findViewById(ViewIds.news_detail_button_link);
                btn.setVisibility( View.VISIBLE );
                btn.setOnClickListener( new NewsDetailLinkListener( this ) );
                btn = (ImageView) convertView.findViewById(ViewIds.news_detail_button_twitter);
                btn.setVisibility( View.VISIBLE );
                btn.setOnClickListener( new NewsDetailShareListener( this ) );
            }
            result = convertView;
        }

        return result;
    }

    /**
     * 選択不可のアイテム
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
