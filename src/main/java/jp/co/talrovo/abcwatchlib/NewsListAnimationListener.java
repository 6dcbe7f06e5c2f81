/*
 * When the list's enter animation ends, asks the list fragment to open the item requested in its
 * arguments, so that detail view appears only after the animation.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.animation.Animation;

class NewsListAnimationListener  implements Animation.AnimationListener {

    final NewsListFragment fragment;

    NewsListAnimationListener(NewsListFragment fr) {
        this.fragment = fr;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.openRequestedNews();
    }
}
