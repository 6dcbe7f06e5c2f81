/*
 * Shows a time picker preset to the saved alarm hour and minute, and saves the new time through
 * AlarmHelper once the user confirms.
 */
package jp.co.talrovo.abcwatchlib;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

/**
 * アラーム設定時間ダイアログ
 */
public class AlarmTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int theme;
		// API level 10 and below get Theme_Panel; later versions get the Holo panel theme.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			theme = android.R.style.Theme_Panel;
		} else {
			theme = android.R.style.Theme_Holo_Panel;
		}

        // 現在のアラーム時間を取得する
        int hour = AlarmHelper.getAlarmHour(getActivity());
        int minute = AlarmHelper.getAlarmMinute(getActivity());
        
        // The last argument, true, selects a 24-hour picker, so hourOfDay arrives in the range 0
        // to 23.
        return new TimePickerDialog(getActivity(), theme, this, hour, minute, true);
    }

    /**
     * Called only when the user confirms; cancelling leaves the stored alarm time unchanged.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	// 新しい時間を保存する
    	AlarmHelper.saveAlarmTime(getActivity(), hourOfDay, minute);
    }
}
