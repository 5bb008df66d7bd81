/*
 * Wraps a context to set up the app's notification channels and to build notifications that open
 * the main screen. The constructor creates every channel at once, so a helper is ready to post on
 * any of them as soon as it exists. getNewsNotificationForchannel returns a builder rather than a
 * posted notification, leaving the caller to pick a channel id from those created here and to post
 * the result. All channels and the builder share one lazily fetched NotificationManager.
 */
package com.soltanor.cleaner.system.alarm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.soltanor.cleaner.system.Activity.MainActivity;
import com.soltanor.cleaner.system.optimizer.lite.R;

public class NotificationHelper extends ContextWrapper {

    /**
     * Filled on first use by getNotificationManager and reused for every channel created.
     */
    private NotificationManager notificationManager;

    /**
     * Group key shared by every notification built here, so the system can bundle them together.
     */
    private final String inboxGroupId = "com.coincast.app.INBOX";

    /**
     * Creating channels here means every channel id exists before any notification is built for
     * it.
     */
    public NotificationHelper(Context context) {
        super(context);
        createChannels();
    }


    /**
     * Fetches the notification service once and caches it for later calls.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @SuppressLint("NewApi")
    public void createChannels() {

        // create android channel

        int importance = NotificationManager.IMPORTANCE_LOW;
        // Seven channels cover the combinations of lights, vibration and sound. IMPORTANCE_LOW
        // channels play no sound, which is what separates them from the "SOUND" channels at
        // IMPORTANCE_DEFAULT. The vibrating channels without "SOUND" need IMPORTANCE_DEFAULT to
        // vibrate, so their sound is cleared. Once a channel id exists on a device, changing these
        // settings here does not change that channel.
        NotificationChannel androidChannel = new NotificationChannel("com.coincast.app.QUIET_CHANNEL_ID",
                "QUIET_CHANNEL_NAME", importance);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(false);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(false);
        // Sets the notification light color for notifications posted to this channel
        androidChannel.setLightColor(Color.GREEN);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getNotificationManager().createNotificationChannel(androidChannel);


        NotificationChannel ledChannel = new NotificationChannel("com.coincast.app.LED_CHANNEL_ID",
                "LED_CHANNEL_NAME", importance);
        ledChannel.enableLights(true);
        ledChannel.enableVibration(false);
        ledChannel.setLightColor(Color.GREEN);
        ledChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getNotificationManager().createNotificationChannel(ledChannel);


        NotificationChannel vibrateChannel = new NotificationChannel("com.coincast.app.VIBRATE_CHANNEL_ID",
                "VIBRATE_CHANNEL_NAME", NotificationManager.IMPORTANCE_DEFAULT);
        vibrateChannel.enableLights(false);
        vibrateChannel.enableVibration(true);
        vibrateChannel.setSound(null, null);
        vibrateChannel.setLightColor(Color.GREEN);
        vibrateChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getNotificationManager().createNotificationChannel(vibrateChannel);


        // No setSound call here, so this channel keeps the system default notification sound, as
        // do the other sound channels below.
        NotificationChannel soundChannel = new NotificationChannel("com.coincast.app.SOUND_CHANNEL_ID",
                "SOUND_CHANNEL_NAME", NotificationManager.IMPORTANCE_DEFAULT);
        soundChannel.enableLights(false);
        soundChannel.enableVibration(false);
        soundChannel.setLightColor(Color.GREEN);
        soundChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getNotificationManager().createNotificationChannel(soundChannel);


        NotificationChannel ledVibrateChannel = new NotificationChannel("com.coincast.app.LED_VIBRATE_CHANNEL_ID",
                "LED_VIBRATE_CHANNEL_NAME", NotificationManager.IMPORTANCE_DEFAULT);
        ledVibrateChannel.enableLights(true);
        ledVibrateChannel.enableVibration(true);
        ledVibrateChannel.setSound(null, null);
        ledVibrateChannel.setLightColor(Color.GREEN);
        ledVibrateChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getNotificationManager().createNotificationChannel(ledVibrateChannel);


        NotificationChannel ledSoundChannel = new NotificationChannel("com.coincast.app.LED_SOUND_CHANNEL_ID",
                "LED_SOUND_CHANNEL_NAME", NotificationManager.IMPORTANCE_DEFAULT);
        ledSoundChannel.enableLights(true);
        ledSoundChannel.enableVibration(false);
        ledSoundChannel.setLightColor(Color.GREEN);
        ledSoundChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getNotificationManager().createNotificationChannel(ledSoundChannel);


        NotificationChannel vibrateSoundChannel = new NotificationChannel("com.coincast.app.VIBRATE_SOUND_CHANNEL_ID",
                "VIBRATE_SOUND_CHANNEL_NAME", NotificationManager.IMPORTANCE_DEFAULT);
        vibrateSoundChannel.enableLights(false);
        vibrateSoundChannel.enableVibration(true);
        vibrateSoundChannel.setLightColor(Color.GREEN);
        vibrateSoundChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getNotificationManager().createNotificationChannel(vibrateSoundChannel);


        NotificationChannel ledVibrateSoundChannel = new NotificationChannel("com.coincast.app.LED_VIBRATE_SOUND_CHANNEL_ID",
                "LED_VIBRATE_SOUND_CHANNEL_NAME", NotificationManager.IMPORTANCE_DEFAULT);
        ledVibrateSoundChannel.enableLights(true);
        ledVibrateSoundChannel.enableVibration(true);
        ledVibrateSoundChannel.setLightColor(Color.GREEN);
        ledVibrateSoundChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getNotificationManager().createNotificationChannel(ledVibrateSoundChannel);

    }


    /**
     * The action is set to the title, and actions count when the system compares intents, so each
     * distinct title gets its own pending intent while a repeated title reuses one with updated
     * extras. CLEAR_TOP with SINGLE_TOP lets a running main screen receive the intent instead of a
     * new instance being stacked.
     */
    @SuppressLint("NewApi")
    public NotificationCompat.Builder getNewsNotificationForchannel(String channelID, String title) {
        Log.d("NotificationUtils", "getConcreteNotificationForChannel: starts");
        Log.d("NotificationUtils", "getConcreteNotificationForChannel: channelID: " + channelID);


        Bitmap largeIconBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // Opens MainActivity when the notification is tapped

        final Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(title);
        notificationIntent.putExtra("news", "");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder keeps only the last content title set. Auto-cancel removes the notification
        // when it is tapped, and the caller still has to post the returned builder.
        return new NotificationCompat.Builder(getApplicationContext(), channelID)
                .setContentTitle("New Message")
                .setContentTitle("CoinCast Alert")
                .setSmallIcon(R.drawable.small_icon)
                .setLargeIcon(largeIconBmp)
                .setGroup(inboxGroupId)
                .setContentText(title)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setTicker(title);
    }

}
