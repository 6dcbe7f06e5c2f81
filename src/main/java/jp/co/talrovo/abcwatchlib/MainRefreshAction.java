package jp.co.talrovo.abcwatchlib;

/**
 * When a ClosedCallback fires, this removes the news request fragment from the main activity.
 */
class MainRefreshAction implements ClosedCallback {
    final ABCLibActivityMain activity;
    MainRefreshAction(ABCLibActivityMain a) { activity = a; }

    @Override
    public void onClosed() {
        activity.hideNewsRequest();
    }
}
