/*
 * Builds an auto-cancelling reminder notification with a custom layout. Tapping the notification
 * opens MainActivity, and its button starts a cleaning service chosen by typeRemind, with a fixed
 * action. Every label is drawn into a bitmap with a font from the app's assets and set on an image
 * view of the layout: buildTextNotiRemind draws the two-line message and buildTextNotiRemindButton
 * draws the button caption. Both drawing methods read the context field, so the constructor sets
 * it before calling them.
 */
package com.soltanor.cleaner.system.Notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.soltanor.cleaner.system.Activity.MainActivity;
import com.soltanor.cleaner.system.Service.CleanerCacheService;
import com.soltanor.cleaner.system.Service.CleanerMemoryService;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.optimizer.lite.R;

/**
 * Auto-cancelling reminder. typeRemind CLEAN_REMINDER gives the clean text and
 * CleanerCacheService. Any other value gives the booster text and CleanerMemoryService.
 */
public class ReminderNotification extends NotificationCompat.Builder {

    /**
     * Read by both bitmap builders for display metrics, assets, colours and strings.
     */
    private Context context;

    public ReminderNotification(Context context, int typeRemind) {
        super(context);
        this.context = context;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_remind);
        Intent i = new Intent(context, MainActivity.class);

        // FLAG_UPDATE_CURRENT makes a repeated build reuse the request-code-0 PendingIntent for
        // MainActivity, with its extras replaced rather than kept.
        PendingIntent piMain = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // The lights blink in the given blue, 600 ms on and 4000 ms off, on devices that have
        // notification lights.
        setSmallIcon(R.drawable.ic_notification_app)
                .setAutoCancel(true)
                .setContentIntent(piMain)
                .setCustomContentView(remoteViews)
                .setLights(Color.parseColor("#2979FF"), 600, 4000);

        remoteViews.setImageViewResource(R.id.img_icon_launcher, R.mipmap.ic_launcher);
        // RemoteViews offers no way to give a TextView a custom Typeface, so the message goes in
        // as a bitmap on an image view.
        remoteViews.setImageViewBitmap(R.id.txt_notification, buildTextNotiRemind(typeRemind));
        // Only BOOSTER_REMINDER and CLEAN_REMINDER set a button label. Other values keep whatever
        // the layout holds.
        if (typeRemind == PreferenceKeys.BOOSTER_REMINDER) {
            remoteViews.setImageViewBitmap(R.id.txt_remind_notification_btn, buildTextNotiRemindButton("Booster"));
        } else if (typeRemind == PreferenceKeys.CLEAN_REMINDER) {
            remoteViews.setImageViewBitmap(R.id.txt_remind_notification_btn, buildTextNotiRemindButton("Clean"));
        }

        Intent iClean = null;
        // Any type other than CLEAN_REMINDER, BOOSTER_REMINDER included, starts
        // CleanerMemoryService.
        if (typeRemind == PreferenceKeys.CLEAN_REMINDER) {
            iClean = new Intent(context, CleanerCacheService.class);
        } else {
            iClean = new Intent(context, CleanerMemoryService.class);
        }
        // Both services receive the same action string; only the target class differs between the
        // reminder types.
        iClean.setAction("com.sampleauthor.clean.CLEAN_AND_EXIT");
        // Request code 0 with no flags: the two intents differ by component, so each service gets
        // its own PendingIntent, and an existing one for the same service is returned as it is.
        PendingIntent piClean = PendingIntent.getService(context, 0, iClean, 0);
        remoteViews.setOnClickPendingIntent(R.id.layout_btn_remind_noti, piClean);
        // The container and the button get the same PendingIntent, so a tap on either starts the
        // service.
        remoteViews.setOnClickPendingIntent(R.id.button_remind_noti, piClean);
    }

    public Bitmap buildTextNotiRemind(int typeRemind) {
        // The canvas is a fixed 220 by 45 dp; nothing wraps or scales the text, so anything wider
        // is cut off at the right edge.
        int mHeight = (int) SystemUtils.convertDpToPixel(45, context);
        int mWidth = (int) SystemUtils.convertDpToPixel(220, context);

        int txtSize = (int) SystemUtils.convertSpToPixel(14, context);
        int txtOffset = (int) SystemUtils.convertSpToPixel(1, context);

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, conf);
        Canvas cv = new Canvas(bitmap);

        Paint paint = new Paint();
        // The typeface is created from the asset file again on every call.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/UTM Avo.ttf");
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.black));

        paint.setTextSize(txtSize);
        Rect textBound = new Rect();

        String firstLine;
        String secondLine;
        if (typeRemind == PreferenceKeys.CLEAN_REMINDER) {
            firstLine = context.getString(R.string.noti_clean_remind_1);
            secondLine = context.getString(R.string.noti_clean_remind_2);
        } else {
            firstLine = context.getString(R.string.noti_booster_remind_1);
            secondLine = context.getString(R.string.noti_booster_remind_2);
        }

        paint.getTextBounds(firstLine, 0, firstLine.length(), textBound);
        cv.drawText(secondLine, 0, mHeight / 2 + txtOffset + textBound.height(), paint);
        cv.drawText(firstLine, 0, mHeight / 2 - txtOffset, paint);

        return bitmap;
    }

    public Bitmap buildTextNotiRemindButton(String textContent) {
        int mHeight = (int) SystemUtils.convertDpToPixel(34, context);
        int mWidth = (int) SystemUtils.convertDpToPixel(60, context);

        int txtSize = (int) SystemUtils.convertSpToPixel(13, context);

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, conf);
        Canvas cv = new Canvas(bitmap);

        Paint paint = new Paint();
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/UTM Avo.ttf");
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.white));

        paint.setTextSize(txtSize);
        Rect textBound = new Rect();
        paint.getTextBounds(textContent, 0, textContent.length(), textBound);
        // The text is centred by its measured bounds, using integer halves. For a 120 by 68 px
        // bitmap and bounds of 50 by 18 px, drawing starts at x 35 with the baseline at y 43.
        cv.drawText(textContent, mWidth / 2 - textBound.width() / 2, mHeight / 2 + textBound.height() / 2, paint);

        return bitmap;
    }

}
