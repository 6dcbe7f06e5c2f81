/*
 * Supplies one row per entry of the shared NewsVisualCache.newsItems list, or none while that list
 * is null, and rebuilds each row from the list every time it is drawn. A row shows an icon from a
 * numbered PNG in the external files directory, a read-state badge, the date and the title. Its
 * frame background marks the item that the detail view has selected.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsListAdapter extends ArrayAdapter {
    final NewsListFragment fragment;

    public NewsListAdapter( NewsListFragment fr, Context context ){
        super( context, 0 );
        this.fragment = fr;
    }

    @Override
    public int getCount() {
        if( NewsVisualCache.newsItems == null ){
            return 0;
        }else{
            return NewsVisualCache.newsItems.size();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        if (NewsVisualCache.newsItems == null) {
            result = null;
        } else {
            // A recycled convertView is reused, so every branch below sets each view's state
            // explicitly.
            if (convertView == null) {
                // XMLレイアウトからViewを作成
                LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(LayoutIds.item_news_list, null);
            }

            NewsItem newsInfo = NewsVisualCache.newsItems.get(position);

            ImageView iconImg = (ImageView) convertView.findViewById( ViewIds.news_list_item_icon );
            if( newsInfo.imageIndex >= 0 ) {
                // For imageIndex 12 this reads abcwn_img_news_icon_0012.png; a negative index or
                // an undecodable file shows a white dot.
                String fileName = String.format(Locale.JAPANESE, "abcwn_img_news_icon_%04d.png", newsInfo.imageIndex);
                String filePath = ABCLibApplication.externalDirPath + "/" + fileName;
                Bitmap imgBmp = BitmapFactory.decodeFile(filePath);
                if (imgBmp != null) {
                    iconImg.setImageBitmap(imgBmp);
                } else {
                    iconImg.setImageResource(DrawableIds._dot_white);
                    AppUtils.logMessage("[ABCLibFragmentNewsList]", "IconLoad 読み込めませんでした。" + filePath );
                }
            } else {
                iconImg.setImageResource(DrawableIds._dot_white);
            }

            ImageView stateImg = (ImageView)convertView.findViewById( ViewIds.news_list_item_state );
            // Read items hide the badge. Unread ones show icon_sinntyaku when isNew is set, else
            // icon_midoku, and the badge is made visible again because a recycled row may have
            // hidden it.
            if ( newsInfo.isRead ) {
                stateImg.setVisibility( View.GONE );
            }else{
                if ( newsInfo.isNew ) {
                    stateImg.setImageResource(DrawableIds.icon_sinntyaku);
                } else {
                    stateImg.setImageResource(DrawableIds.icon_midoku);
                }
                stateImg.setVisibility( View.VISIBLE );
            }

            TextView textView = (TextView) convertView.findViewById( ViewIds.news_list_item_date );
            DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPANESE);
            // Epoch seconds times 1000 give milliseconds; time 60 shows as 1970/01/01 00:01 on a
            // device set to UTC.
            String timeString = sdf.format(new Date( newsInfo.time * 1000L ) );

            textView.setText(timeString);

            textView = (TextView)convertView.findViewById( ViewIds.news_list_item_title );
            textView.setText( newsInfo.title );

            LinearLayout waku = (LinearLayout)convertView.findViewById( ViewIds.news_list_waku );
            // NewsDetailFragment.moveToNews sets selected, so the row of the item open in the
            // detail view uses the push frame.
            if( newsInfo.selected ){
                waku.setBackgroundResource( DrawableIds.waku_listview064x064_push );
            }else {
                waku.setBackgroundResource( DrawableIds.waku_listview064x064 );
            }
            result = convertView;
        }

        return result;
    }

}
