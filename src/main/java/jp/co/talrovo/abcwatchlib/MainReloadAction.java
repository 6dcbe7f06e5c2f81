package jp.co.talrovo.abcwatchlib;

/**
 * When the news list closes, this hides it.
 */
class MainReloadAction implements NewsListCallback {
    final ABCLibActivityMain activity;
    MainReloadAction(ABCLibActivityMain a) { activity = a; }

    @Override
    public void onClosed() {
        activity.hideNewsList();
    }
}
