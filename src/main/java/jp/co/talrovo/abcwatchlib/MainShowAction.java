/*
 * Hides the news detail view in the main activity when the close callback fires.
 */
package jp.co.talrovo.abcwatchlib;

class MainShowAction implements FragmentCloseCallback {
    final ABCLibActivityMain activity;
    MainShowAction(ABCLibActivityMain a) { activity = a; }

    @Override
    public void onClose() {
        activity.hideNewsDetail();
    }
}
