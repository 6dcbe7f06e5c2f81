/*
 * On OK, sets the activity's lastPlayedVoice field to the string NameChange; cancel does nothing.
 */
package jp.co.talrovo.abcwatchlib;

class NameChangeDialogListener implements ConfirmDialogListener {
    final AlarmMenuProvider provider;
    NameChangeDialogListener(AlarmMenuProvider p) { provider = p; }

    @Override
    public void onOk() {
        provider.activity.lastPlayedVoice = "NameChange";
    }

    @Override
    public void onCancel() {}
}
