/*
 * Posts a notification each time the scheduled job runs, then schedules the next run through
 * SystemUtils.scheduleJobStart, so the job repeats as a chain. createNotificationPush builds the
 * message from a random megabyte figure. On Android O and later, NotificationHelper supplies the
 * builder for a named channel. On older versions the title, icons, vibration, light, priority and
 * sound are set here. Tapping the older-version notification opens MainActivity with the extra
 * "news" set to true. Any exception while posting is caught and logged, so it cannot stop the
 * rescheduling step.
 */
package com.soltanor.cleaner.system.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.soltanor.cleaner.system.Activity.MainActivity;
import com.soltanor.cleaner.system.alarm.NotificationHelper;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.Random;

public class TestJobService extends JobService {
    /**
     * Points at the service itself; it is used only to read the formatted message string.
     */
    Context context = this;
    public TestJobService() {
    }


    /**
     * Fetched on the first post and then reused for later runs on the same service instance.
     */
    private NotificationManager notificationManager;


    private final String inboxAction = "com.coincast.app.INBOX";





    /**
     * Builds and posts one notification, catching and logging any exception rather than passing it
     * to onStartJob.
     */
    private void createNotificationPush() {



        try {
            Log.d("TestJobService", "createNotificationPush: starts");
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);


            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("news", true);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity receives the intent instead
            // of a new one being created, and activities above it are closed.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every run reuse one PendingIntent,
            // replacing its extras rather than adding new ones.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // nextInt(400) returns 0..399, so junkMegabytes is 100..499, put in the message as
            // StartStopReceiver does.
            int junkMegabytes = new Random().nextInt(400)+100;
            String text=context.getString(R.string.push_message_text, junkMegabytes);




            Notification notification;
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            NotificationCompat.Builder builder;
            // From API 26 a notification must belong to a channel, so the builder comes from the
            // helper with the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper notificationHelper=new NotificationHelper(this);

                builder= notificationHelper.getNewsNotificationForchannel("com.coincast.app.LED_VIBRATE_SOUND_CHANNEL_ID",text);
            }
            else
            {
                builder = new NotificationCompat.Builder(this);


                builder.setContentTitle("Rocket Cleaner")
                        .setSmallIcon(R.drawable.small_icon)
                        .setLargeIcon(icon)

                        .setContentText(getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setTicker(text);

                {

                    // Values alternate wait and vibrate times in milliseconds: wait 100, vibrate
                    // 200, wait 300, and so on.
                    builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    builder.setLights(Color.parseColor("#FFFFFF"), 0, 0);
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    {

                        builder.setSound(RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                }
            }
            notification = builder.build();
            // Fixed id 1 means each run replaces the previous notification instead of stacking
            // another.
            notificationManager.notify(1, notification);
        }
        catch (Exception e)
        {
            Log.e("Exception",e.getMessage());
        }
    }




    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("TestJobService", "onStartJob: starts");
        createNotificationPush();


        // Each run schedules the next; the chain continues only while runs reach this line.
        SystemUtils.scheduleJobStart(getApplicationContext());

        // All the work above is done on this thread, so the job is finished on return.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("TestJobService", "onStopJob: starts");
        // Returning true asks the system to reschedule the job if it is stopped before it
        // finishes.
        return true;
    }
}
