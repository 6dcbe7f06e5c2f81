/*
 * Forwards the sound-chooser fragment's close event to the activity, which removes the fragment,
 * marks the choice made and advances the flow.
 */
package jp.co.talrovo.abcwatch.googleplay;

import jp.co.talrovo.abcwatchlib.DismissCallback;

class LogoFragmentListener implements DismissCallback {

    final ABCActivityLogo activity;

    LogoFragmentListener(ABCActivityLogo logo) {
        this.activity = logo;
    }

    @Override
    public void onClosed() {
        activity.hideLogoFragment();
    }
}
