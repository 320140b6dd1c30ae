/*
 * Each time this activity is created, it schedules an alarm that wakes the device and broadcasts
 * to AlarmReceiver every day. The first one is due at the next 08:00 local time.
 */
package com.norlelio.yemekhane;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class FirstActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The daily menu alarm is due at the next 08:00, so opening the app never fires it at once.
        Calendar now = Calendar.getInstance();
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time of 08:00 or later has already passed today, so the alarm moves to tomorrow: at
        // 09:30 it is set for 08:00 tomorrow, and at 07:00 for 08:00 today.
        if (!c.after(now)) {
            c.add(Calendar.DATE, 1);
        }

        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        // The request code is always 0 and the intent is always the same, so each launch gets a
        // matching PendingIntent, and AlarmManager replaces the earlier alarm instead of adding
        // another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
