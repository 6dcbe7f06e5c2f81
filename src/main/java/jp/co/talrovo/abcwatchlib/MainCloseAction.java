package jp.co.talrovo.abcwatchlib;

/**
 * When the voice list is dismissed, this hides the menu fragment.
 */
class MainCloseAction implements VoiceListDismissCallback {
    final ABCLibActivityMain activity;
    MainCloseAction(ABCLibActivityMain a) { activity = a; }

    @Override
    public void onClosed() {
        activity.hideMenuFragment();
    }
}
