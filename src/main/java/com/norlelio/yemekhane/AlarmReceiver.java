/*
 * Looks up today's menu in a comma-separated text file on external storage and posts it as an
 * expandable notification when a broadcast arrives. onReceive formats the current date and scans
 * the file for lines containing it. It cuts the meal items out of a matching line into the
 * instance fields, then builds an inbox-style notification from those fields. Tapping the
 * notification opens FirstActivity. If the file is missing or no line matches, nothing is posted.
 */
package com.norlelio.yemekhane;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The path is resolved once, when the receiver object is created, from the external storage
     * root.
     */
    File yemeklistesi = new File(Environment.getExternalStorageDirectory() + "/Yemeklistesi/Yemeklistesi.txt");
    /**
     * Holds the last line read, whether or not it matched; the mealItem fields stay null until a
     * matching line is parsed, which the null check after the loop relies on.
     */
    String menu;
    String mealItem1;
    String mealItem2;
    String mealItem3;
    String mealItem4;
    String mealItem5;
    String mealItem6;
    String mealItem7;
    String mealItem8;
    String mealItem9;
    String mealItem10;
    String mealItem11;

    @Override
    public void onReceive(Context context, Intent intent) {

        Calendar c = Calendar.getInstance();
        // Day and month are two digits and the year four, joined by dots, so a line matches only
        // if it spells the date exactly that way.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String CurrentDate = df.format(c.getTime());

        Scanner scanner = null;
        try {
            scanner = new Scanner(yemeklistesi);
        } catch (FileNotFoundException e) {
            // The trace is printed and scanner stays null, so the method returns just below
            // without posting anything.
            e.printStackTrace();
        }

        if (scanner == null) {
            return;
        }
        // Every line containing today's date overwrites the items, so the last match wins.
        while (scanner.hasNextLine())
            if ((menu = scanner.nextLine()).contains(CurrentDate)) {
                // A limit of -1 keeps trailing empty fields, so empty optional items at positions
                // 10 and 11 still come back as empty strings; position 0 is never read as an item.
                String[] yemekler = menu.split(",", -1);
                // each entry carries a 10-character suffix that is cut off
                mealItem1 = yemekler[1].substring(0, yemekler[1].length() - 10);
                mealItem2 = yemekler[2].substring(0, yemekler[2].length() - 10);
                mealItem3 = yemekler[3].substring(0, yemekler[3].length() - 10);
                mealItem4 = yemekler[4].substring(0, yemekler[4].length() - 10);
                mealItem5 = yemekler[5].substring(0, yemekler[5].length() - 10);
                mealItem6 = yemekler[6].substring(0, yemekler[6].length() - 10);
                mealItem7 = yemekler[7].substring(0, yemekler[7].length() - 10);
                mealItem8 = yemekler[8].substring(0, yemekler[8].length() - 10);
                mealItem9 = yemekler[9].substring(0, yemekler[9].length() - 10);
                // Items 10 and 11 are handled as a pair: both are cleared only when both are
                // empty, otherwise both are trimmed.
                if (yemekler[10].equals("") && yemekler[11].equals("")) {
                    mealItem10 = null;
                    mealItem11 = null;
                } else {
                    mealItem10 = yemekler[10].substring(0, yemekler[10].length() - 10);
                    mealItem11 = yemekler[11].substring(0, yemekler[11].length() - 10);
                }
            }
        scanner.close();

        // With no line for today, no notification is shown.
        if (mealItem1 == null) {
            return;
        }

        Intent notificationIntent = new Intent(context, FirstActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parent activities declared for FirstActivity are added to the back stack, so Back
        // from a tapped notification goes up through them.
        stackBuilder.addParentStack(FirstActivity.class);

        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm reuse and update one pending
        // intent rather than create another.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mbuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(pendingIntent)
                .setContentTitle("Günün Menüsü:")
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // With the extra pair, item 10 joins item 1 on the first line and item 11 gets a sixth
        // line of its own; otherwise five lines are shown, with items 2 and 3 sharing the second
        // line in both layouts.
        if (mealItem10 != null && mealItem11 != null) {
            inboxStyle.addLine(mealItem1 + ", " + mealItem10);
            inboxStyle.addLine(mealItem2 + ", " + mealItem3);
            inboxStyle.addLine(mealItem4 + ", " + mealItem5);
            inboxStyle.addLine(mealItem6 + ", " + mealItem7);
            inboxStyle.addLine(mealItem8 + ", " + mealItem9);
            inboxStyle.addLine(mealItem11);
        } else {
            inboxStyle.addLine(mealItem1);
            inboxStyle.addLine(mealItem2 + ", " + mealItem3);
            inboxStyle.addLine(mealItem4 + ", " + mealItem5);
            inboxStyle.addLine(mealItem6 + ", " + mealItem7);
            inboxStyle.addLine(mealItem8 + ", " + mealItem9);
        }
        mbuilder.setStyle(inboxStyle);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new menu notification replace the previous one instead of
        // stacking beside it.
        notificationManager.notify(0, mbuilder.build());
    }
}
