/*
 * Runs a repeating tick: each message calls the activity's tickAndPlay and, while pollingHandler
 * is non-null, queues itself again 100 ms later; a message that arrives while the activity is not
 * resumed ends the chain.
 */
package jp.co.talrovo.abcwatchlib;

import android.os.Handler;
import android.os.Message;

public class AlarmHandler extends Handler {

    final ABCLibActivityAlarm activity;

    /**
     * [コンストラクタ]
     * @param me このActivity。
     */
    public AlarmHandler( ABCLibActivityAlarm me){
        super();
        this.activity = me;
    }

    public void scheduleMessage( long delay ){
        // Removing any queued message 0 first keeps only one tick pending.
        removeMessages(0);
        sendMessageDelayed( this.obtainMessage(0), delay );
    }

    @Override
    public void handleMessage( Message msg ) {
        if( activity.resumed ) {
            activity.tickAndPlay();
            if ( activity.pollingHandler != null ) {
                scheduleMessage( 100L );
            }
        }
    }
}
