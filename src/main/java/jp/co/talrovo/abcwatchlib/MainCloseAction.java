package jp.co.talrovo.abcwatchlib;

/**
 * When the voice list is dismissed, this hides it.
 */
class MainCloseAction implements VoiceListDismissCallback {
    final ABCLibActivityMain activity;
    MainCloseAction(ABCLibActivityMain a) { activity = a; }

    @Override
    public void onClosed() {
        activity.hideVoiceList();
    }
}
