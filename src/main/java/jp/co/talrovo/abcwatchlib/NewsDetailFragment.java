/*
 * Shows one news item from the shared NewsVisualCache.newsItems list and lets the user step
 * through neighbouring items. onCreateView reads the starting index from the news_index argument
 * and wires the close, key and navigation listeners. It then calls moveToNews(0, false) to mark
 * the item read and load its visual before the single-row adapter is attached. Visuals come from
 * NewsVisualCache, with a progress bar shown while it has none, or from a numbered JPEG in the
 * external files directory. close runs at most once: it detaches the adapter, cancels visual
 * loading, refreshes and scrolls the activity's news list, then notifies the listener or removes
 * itself.
 */
package jp.co.talrovo.abcwatchlib;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.Locale;

public class NewsDetailFragment extends Fragment {
    /**
     * Null after the callback has fired, after the view is destroyed, or when the system
     * re-created the fragment.
     */
    private FragmentCloseCallback listener = null;
    /**
     * Set by close and cleared only in onCreate, so a closed fragment stays closed if its view is
     * rebuilt.
     */
    private boolean closed = false;
    private View rootView = null;
    /**
     * Index into NewsVisualCache.newsItems of the item shown; the adapter and the button listeners
     * read it directly.
     */
    int position = 0;
    private NewsDetailAdapter adapter = null;
    private ListView listView = null;
    /**
     * These record the image last set on each button, so the image resource is swapped only when
     * the enabled state changes.
     */
    private boolean prevEnabled = true;
    private boolean nextEnabled = true;

    /**
     * Used when the system re-creates the fragment; it then has no listener.
     */
    public NewsDetailFragment() {
    }

    public NewsDetailFragment( FragmentCloseCallback listener ) {
        this.listener = listener;
    }

    /**
     * Callers must keep position plus idxDelta inside the list; no bounds check is made here.
     */
    final void moveToNews( int idxDelta, boolean moveScroll ){
        ImageView prev = (ImageView)rootView.findViewById( ViewIds.news_detail_fragment_befor_button );
        ImageView next = (ImageView)rootView.findViewById( ViewIds.news_detail_fragment_next_button );

        if ( NewsVisualCache.newsItems == null ){
            prev.setEnabled( false );
            next.setEnabled( false );
        }else {
            // The old item is deselected before position moves, so the list highlight, drawn from
            // selected, follows the item shown. With idxDelta 0 the same item is cleared and then
            // set again.
            NewsItem prevItem = NewsVisualCache.newsItems.get( position );
            prevItem.selected = false;

            position += idxDelta;
            NewsItem newItem = NewsVisualCache.newsItems.get( position );
            newItem.selected = true;
            newItem.isRead = true;

            // The next-slot button steps toward index 0, so it is live only above 0. With 5 items
            // at position 0, next is off while prev stays on, since 0 is below 4.
            if ( position > 0 ) {
                next.setEnabled( true );
                if ( !nextEnabled ) {
                    next.setImageResource( DrawableIds.btn_next);
                    nextEnabled = true;
                }
            } else {
                next.setEnabled( false );
                if ( nextEnabled ) {
                    next.setImageResource( DrawableIds.btn_next_x);
                    nextEnabled = false;
                }
            }
            // The prev-slot button steps toward higher indices and is off on the last index, size
            // minus 1.
            if ( position < NewsVisualCache.newsItems.size() - 1 ) {
                prev.setEnabled( true );
                if ( !prevEnabled ) {
                    prev.setImageResource( DrawableIds.btn_prev);
                    prevEnabled = true;
                }
            } else {
                prev.setEnabled( false );
                if ( prevEnabled ) {
                    prev.setImageResource( DrawableIds.btn_prev_x);
                    prevEnabled = false;
                }
            }

            // Passing true lets an item without a web visual show its local image file.
            loadVisual( true );
            // Skipped on the first call from onCreateView, when the adapter does not exist yet.
            // Otherwise the row is redrawn and scrolled back to the top.
            if( moveScroll ) {
                adapter.notifyDataSetChanged();
                ListView list = (ListView) rootView.findViewById( ViewIds.news_detail_fragment_list_view );
                list.setSelectionFromTop( 0, 0 );
            }
        }
    }

    final boolean isOpen(){
        return !closed;
    }

    final void close(){
        if (!closed) {
            closed = true;
            listView.setAdapter(null);
            adapter = null;
            NewsVisualCache.cancelVisualLoad();
            ((ABCLibActivityMain) getActivity()).reloadNewsList();
            ((ABCLibActivityMain) getActivity()).setNewsListScroll( position );
            if( listener != null ) {
                listener.onClose();
                listener = null;
            } else {
                // Re-created by the system with no listener: the fragment removes itself.
                getFragmentManager().beginTransaction().remove(this).commit();
            }
        }
    }

    /**
     * endCallback true, from onDestroyView, drops the listener but keeps closed; false, from
     * onCreate, reopens the fragment. Both clear the view references, the index and the
     * button-image flags.
     */
    private void reset( boolean endCallback ){
        if (endCallback) {
            listener = null;
        }else {
            closed = false;
        }
        rootView = null;
        position = 0;
        adapter = null;
        listView = null;
        prevEnabled = true;
        nextEnabled = true;
    }

    /**
     * Accepts an image only for slot 0 of the item shown now. Anything else, such as a late result
     * for an item the user has left, calls loadVisual(false), which cancels pending loads and
     * requests the current item's visual again.
     */
    public void onImageLoaded( Drawable img, long newsId, long slot ){
        if ( newsId == NewsVisualCache.newsItems.get( position ).id && slot == 0 ) {
            ImageView mainImg = (ImageView)rootView.findViewById( ViewIds.news_detail_fragment_image_view );
            mainImg.setImageDrawable(img);
            ProgressBar progress = (ProgressBar)rootView.findViewById( ViewIds.news_detail_fragment_progress_bar );
            progress.setVisibility( View.GONE );
        }else{
            loadVisual( false );
        }
    }

    /**
     * Chooses the source after cancelling any pending load: a non-zero visualType with a non-empty
     * visualUrl goes through NewsVisualCache. Any other item uses the local file, but only when
     * forceFileLoad is true, so a retry from onImageLoaded leaves the current image in place.
     */
    public void loadVisual( boolean forceFileLoad ){
        NewsVisualCache.cancelVisualLoad();

        NewsItem newsItem = NewsVisualCache.newsItems.get( position );

        ImageView mainImg = (ImageView)rootView.findViewById(ViewIds.news_detail_fragment_image_view);
        ProgressBar progress = (ProgressBar)rootView.findViewById( ViewIds.news_detail_fragment_progress_bar );

        if( newsItem.visualType != 0 && newsItem.visualUrl != null && !newsItem.visualUrl.equals("") ){
            // ビジュアルの読み込み
            mainImg.setImageDrawable( null );
            Drawable bmp = NewsVisualCache.loadVisual( getActivity(),  newsItem.visualUrl, newsItem.id, 0L );
            // A non-null result is shown at once; null leaves the image blank with the progress
            // bar up.
            if ( bmp != null ) {
                onImageLoaded( bmp, newsItem.id, 0L );
                progress.setVisibility(View.GONE);
            }else{
                progress.setVisibility( View.VISIBLE );
            }
        } else {
            if( forceFileLoad ) {
                if (newsItem.imageIndex >= 0) {
                    // For imageIndex 7 the name is abcwn_img_news_visual_0007.jpg; an index above
                    // 9999 simply uses more digits.
                    String fileName = String.format(Locale.JAPANESE, "abcwn_img_news_visual_%04d.jpg", newsItem.imageIndex);
                    String filePath = ABCLibApplication.externalDirPath + "/" + fileName;
                    Bitmap imgBmp = BitmapFactory.decodeFile(filePath);
                    // decodeFile gives null for a missing or undecodable file; a white dot is
                    // shown and the path is logged.
                    if (imgBmp != null) {
                        mainImg.setImageBitmap(imgBmp);
                    } else {
                        mainImg.setImageResource(DrawableIds._dot_white);
                        AppUtils.logMessage("[ABCLibFragmentNewsDetail]", "MainVisualLoad 読み込めませんでした。" + filePath);
                    }
                } else {
                    mainImg.setImageResource(DrawableIds._dot_white);
                }
                progress.setVisibility( View.GONE );
            }
        }
    }

    /**
     * 初期化処理。作成時に呼ばれる
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        AppUtils.logMessage( "[ABCLibFragmentNewsDetail]", "onCreate" );
        reset( false );
        super.onCreate( savedInstanceState );
    }

    @Override
    public Animation onCreateAnimation ( int transit, boolean enter, int nextAnim ) {
        // Open and close transitions use the same pair: open_anime_left for the entering fragment
        // and close_anime_left for the leaving one.
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ){
            if (enter) {
                return AnimationUtils.loadAnimation( getActivity(), AnimIds.open_anime_left );
            } else {
                return AnimationUtils.loadAnimation( getActivity(), AnimIds.close_anime_left );
            }
        }else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ){
            if (enter) {
                return AnimationUtils.loadAnimation( getActivity(), AnimIds.open_anime_left );
            } else {
                return AnimationUtils.loadAnimation( getActivity(), AnimIds.close_anime_left );
            }
        }else{
            return super.onCreateAnimation ( transit, enter, nextAnim );
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        AppUtils.logMessage( "[ABCLibFragmentNewsDetail]", "onCreateView" );
        rootView = inflater.inflate ( LayoutIds.fragment_news_detail, container, false );

        // The arguments must hold news_index, a valid index into newsItems, because moveToNews
        // reads it straight away.
        position = getArguments().getInt( "news_index" );

        NewsVisualCache.clearNewFlags();

        rootView.setFocusable( true );
        rootView.setFocusableInTouchMode( true );
        rootView.requestFocus();

        rootView.setOnKeyListener( new NewsDetailKeyListener( this ) );

        ImageView button = (ImageView)rootView.findViewById( ViewIds.news_detail_fragment_close_button );
        button.setOnClickListener( new NewsDetailCloseListener( this ) );

        button = (ImageView)rootView.findViewById( ViewIds.news_detail_fragment_befor_button );
        // The befor button gets the +1 listener and the next button the -1 listener, which matches
        // the enable rules in moveToNews.
        button.setOnClickListener( new NewsDetailNextListener( this ) );

        button = (ImageView)rootView.findViewById( ViewIds.news_detail_fragment_next_button );
        button.setOnClickListener( new NewsDetailPrevListener( this ) );

        moveToNews( 0, false );

        adapter = new NewsDetailAdapter( this, getActivity() );

        listView = (ListView)rootView.findViewById( ViewIds.news_detail_fragment_list_view );
        listView.setAdapter( adapter );

        return rootView;
    }

    /**
     * 終了時に呼ばれる
     */
    @Override
    public void onDestroyView () {
        super.onDestroyView();
        reset(true);
    }
}
