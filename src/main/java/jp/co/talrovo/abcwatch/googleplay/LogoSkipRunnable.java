/*
 * Timer task posted 1200 ms after the logo appears; it ends the logo stage unless a tap already
 * has.
 */
package jp.co.talrovo.abcwatch.googleplay;

class LogoSkipRunnable implements Runnable {
    final ABCActivityLogo activity;

    LogoSkipRunnable(ABCActivityLogo logo) {
        this.activity = logo;
    }

    @Override
    public void run() {
        if (!activity.logoFinished) {
            activity.finishLogo();
        }
    }
}
