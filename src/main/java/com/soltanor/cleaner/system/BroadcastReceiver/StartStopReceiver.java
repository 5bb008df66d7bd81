/*
 * Woken by an alarm, it posts a high-priority push that opens MainActivity, then calls
 * SystemUtils.setStartAlarm to set up the next alarm. The push's ticker names a random megabyte
 * count. It uses the same call BootReceiver makes on older API levels.
 */
package com.soltanor.cleaner.system.BroadcastReceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.soltanor.cleaner.system.Activity.MainActivity;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.Random;

public class StartStopReceiver extends WakefulBroadcastReceiver{
    /**
     * Fetched the first time createPush runs and reused while this receiver instance lives.
     */
    private NotificationManager notificationManager;

    public void createPush(Context context){
        String message;
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // MainActivity receives "news" as true, which tells it the launch came from this push.
        notificationIntent.putExtra("news", true);
        // These flags make an existing MainActivity on top receive the intent instead of a new
        // instance being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each push.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Random rd = new Random();
        // nextInt(400) yields 0 to 399, so junkMegabytes falls between 100 and 499.
        int junkMegabytes = rd.nextInt(400) + 100;
        // The formatted message appears only as the ticker. The content text is the app name.
        message= context.getString(R.string.push_message_text,junkMegabytes);
        if (notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle("Rocket Cleaner")
                .setSmallIcon(R.drawable.small_icon)
                .setLargeIcon(bm)
                .setContentText(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setTicker(message);
        // The pattern alternates off and on durations in milliseconds, starting with a 100 ms
        // delay.
        notificationBuilder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationBuilder.setLights(Color.parseColor("#FFFFFF"), 0, 0);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(sound);

        Notification notification = notificationBuilder.build();
        // The fixed id 1 means a new push replaces the previous one instead of stacking.
        notificationManager.notify(1, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("StartStopReceiver", "onReceive: starts");
        createPush(context);
        SystemUtils.setStartAlarm(context);
    }
}
