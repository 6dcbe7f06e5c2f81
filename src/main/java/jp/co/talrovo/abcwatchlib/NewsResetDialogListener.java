/*
 * On OK, clears NewsVisualCache's saved state for the activity; cancel does nothing.
 */
package jp.co.talrovo.abcwatchlib;

class NewsResetDialogListener implements ConfirmDialogListener {
    final AlarmMenuProvider provider;
    NewsResetDialogListener(AlarmMenuProvider p) { provider = p; }

    @Override
    public void onOk() {
        NewsVisualCache.clearSavedState(provider.activity);
    }

    @Override
    public void onCancel() {}
}
