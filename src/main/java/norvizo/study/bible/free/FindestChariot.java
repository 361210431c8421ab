/*
 * Broadcast receiver that restores the app's alarms: it reschedules the reminder when it is
 * enabled, then schedules the daily-verse alarm by passing IsraelProphets and code 1 to
 * scheduleAlarm.
 */
package norvizo.study.bible.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FindestChariot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the presence of an action is checked, not its value, so any named broadcast
        // reaching this receiver reschedules both alarms.
        if(intent.getAction() != null) {

            AppSettingsHelper ash = AppSettingsHelper.INSTANCE;

            if(ash.isReminderEnabled(context)) {
                ash.scheduleReminder(context);
            }

            // Повесим новое напоминание
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // When "verTime" is unset, the default verse time is used; frequency defaults to "day".
            ash.scheduleAlarm(1, prefs.getString("verTime", ash.getDefaultVerseTime()),
                    context, prefs.getString("verFreq", "day"), "IsraelProphets", 1, "verTime");
        }
    }
}
