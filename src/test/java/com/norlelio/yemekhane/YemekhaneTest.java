/*
 * These Robolectric tests drive FirstActivity and AlarmReceiver against a comma-separated menu
 * file in external storage. Each test first writes the file with writeMenu, building each record
 * with line. It then triggers the receiver directly with receive, or fires the alarm scheduled by
 * the activity. The posted notification with id 0 is read only after the main looper has been
 * idled. The tests check the alarm timing, the title and the grouping of dishes into lines, the
 * tap target, and that nothing is posted when the file has no line for today.
 */
package com.norlelio.yemekhane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class YemekhaneTest {
    /**
     * This is computed once when the class loads, in the dd.MM.yyyy form that starts each menu
     * line.
     */
    private static final String TODAY = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void startSchedulesTheDailyMenuAlarm() throws Exception {
        writeMenu(line(TODAY, "Yemek", 11));
        Robolectric.setupActivity(FirstActivity.class);

        ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        long untilDue = alarm.triggerAtTime - Calendar.getInstance().getTimeInMillis();
        // The alarm must fall within the next day, which matches the next-08:00 rule.
        assertTrue(untilDue > 0 && untilDue <= AlarmManager.INTERVAL_DAY);

        // This fires the scheduled PendingIntent itself, so the test shows that the alarm reaches
        // the receiver and, with today's line present, posts a notification.
        alarm.operation.send();
        assertNotNull(menuNotification());
    }

    @Test
    public void postsTodaysElevenDishesAndOpensFirstActivityOnTap() throws Exception {
        // The old line comes first, so the receiver has to choose the line by its date, not by its
        // position in the file.
        writeMenu(line("01.01.2000", "Eski", 11), line(TODAY, "Yemek", 11));
        Notification notification = receive();

        assertEquals("Günün Menüsü:", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Dish 1 is paired with dish 10, the rest go in consecutive pairs, and dish 11 stands
        // alone. No expected entry carries the " (100 kcl)" suffix.
        assertArrayEquals(new String[] {"Yemek1, Yemek10", "Yemek2, Yemek3", "Yemek4, Yemek5", "Yemek6, Yemek7",
                "Yemek8, Yemek9", "Yemek11"}, lines(notification));

        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        notification.contentIntent.send();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void emptyDishesTenAndElevenGiveFiveLines() throws Exception {
        // With nine dishes, fields 10 and 11 are empty: the first line shrinks to Yemek1 and the
        // line for dish 11 is dropped.
        writeMenu(line(TODAY, "Yemek", 9));
        assertArrayEquals(new String[] {"Yemek1", "Yemek2, Yemek3", "Yemek4, Yemek5", "Yemek6, Yemek7",
                "Yemek8, Yemek9"}, lines(receive()));
    }

    @Test
    public void noMenuFileOrNoLineForTodayNoNotification() throws Exception {
        // The file is absent on the first call and has only an old date on the second, and neither
        // case may post a notification.
        assertNull(receive());
        writeMenu(line("01.01.2000", "Eski", 11));
        assertNull(receive());
    }

    // the date, then the given number of dishes, each with its 10-character suffix, of 11 fields
    private static String line(String date, String dish, int dishes) {
        // For example, line("01.01.2000", "Eski", 2) gives "01.01.2000,Eski1 (100 kcl),Eski2 (100
        // kcl)" followed by nine commas for the empty fields.
        StringBuilder line = new StringBuilder(date);
        for (int i = 1; i <= 11; i++) {
            line.append(',').append(i <= dishes ? dish + i + " (100 kcl)" : "");
        }
        return line.toString();
    }

    private static void writeMenu(String... lines) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory() + "/Yemeklistesi/Yemeklistesi.txt");
        // The directory is created first so the write does not fail on a missing parent.
        // Files.write replaces any earlier content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
    }

    private Notification receive() {
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        return menuNotification();
    }

    private Notification menuNotification() {
        // Idling the main looper delivers the pending broadcast, so the receiver has run before
        // the notification is read. The result is null when nothing was posted with id 0.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static String[] lines(Notification notification) {
        // The lines are converted to String so that assertArrayEquals compares them by content.
        return Arrays.stream(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
                .map(CharSequence::toString).toArray(String[]::new);
    }
}
