package jp.co.talrovo.abcwatchlib;

/**
 * When the news list reports a data change, the list is hidden rather than reloaded.
 */
class MainReloadAction implements NewsListCallback {
    final ABCLibActivityMain activity;
    MainReloadAction(ABCLibActivityMain a) { activity = a; }

    @Override
    public void onDataChanged() {
        activity.hideNewsList();
    }
}
