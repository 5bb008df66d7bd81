/*
 * Builds an ongoing notification that does not cancel itself on tap, with a custom layout showing
 * RAM and storage use as percentages read once from SystemUtils in the constructor. The
 * constructor fills a RemoteViews with three bitmaps from the build methods. Each build method
 * makes an ARGB_8888 canvas sized in dp, loads the same asset font, and draws centred or
 * left-aligned text; the RAM bitmap also gets a two-colour ring. Tapping the notification opens
 * SplashScreenActivity, while the booster button and its layout open ChooseScanningBoostActivity.
 */
package com.soltanor.cleaner.system.Notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivity;
import com.soltanor.cleaner.system.Activity.SplashScreenActivity;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.optimizer.lite.R;

public class BoosterNotification extends NotificationCompat.Builder {

    /**
     * Read by every build method for dp/sp conversion, assets and colours, so it must be set
     * before any of them runs.
     */
    private Context context;

    public BoosterNotification(Context context) {
        super(context);
        // Assigned before the build calls below, which all dereference this field.
        this.context = context;

        int ramUsed = SystemUtils.getPercentRamUsage(context);
        int storageUsed = SystemUtils.getPercentStorageUsage(context);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_memory_booster);
        Intent i = new Intent(context, SplashScreenActivity.class);
        // Both PendingIntents use request code 0, but their intents name different activities, so
        // they stay separate rather than overwriting each other under FLAG_UPDATE_CURRENT.
        PendingIntent piMain = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        setSmallIcon(R.drawable.ic_notification_app)
                .setAutoCancel(false)
                .setContentIntent(piMain)
                .setCustomContentView(remoteViews)
                .setOngoing(true);

        remoteViews.setImageViewResource(R.id.img_icon_launcher, R.mipmap.ic_launcher);
        remoteViews.setImageViewBitmap(R.id.circle_process_noti, buildProgressRamNoti(ramUsed));
        // The label is drawn into an ImageView bitmap so the asset typeface is used; for example
        // 45 and 60 give "45 % RAM | 60 % STORAGE".
        remoteViews.setImageViewBitmap(R.id.txt_booster_notification, buildTextNotiBooster(ramUsed + " % RAM | " + storageUsed + " % STORAGE"));
        remoteViews.setImageViewBitmap(R.id.txt_booster_notification_btn, buildTextNotiBoosterButton("Booster"));

        Intent iClean = new Intent(context, ChooseScanningBoostActivity.class);
        PendingIntent piClean = PendingIntent.getActivity(context, 0, iClean, PendingIntent.FLAG_UPDATE_CURRENT);
        // The same PendingIntent is bound to both the layout and the button, so a tap on either
        // one opens the boost screen.
        remoteViews.setOnClickPendingIntent(R.id.layout_btn_booster_noti, piClean);
        remoteViews.setOnClickPendingIntent(R.id.button_booster_noti, piClean);
    }

    public Bitmap buildProgressRamNoti(int ram) {
        int mHeight = (int) SystemUtils.convertDpToPixel(40, context);
        int mWidth = (int) SystemUtils.convertDpToPixel(40, context);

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
        paint.setColor(context.getResources().getColor(R.color.black));

        paint.setTextSize(txtSize);
        Rect textBound = new Rect();
        String textNoti = ram + "%";
        paint.getTextBounds(textNoti, 0, textNoti.length(), textBound);
        // Centres the text by subtracting half its bound width from the bitmap's horizontal
        // midpoint, and places the baseline half the text height below the vertical midpoint;
        // integer division rounds these down.
        cv.drawText(textNoti, mWidth / 2 - textBound.width() / 2, mHeight / 2 + textBound.height() / 2, paint);

        // Maps the percentage to a sweep in degrees, for example 50 gives 180.
        float angleFinish = ram / 100f * 360f;
        float strokeWidth = SystemUtils.convertDpToPixel(3, context);

        Paint p = new Paint();
        p.setColor(context.getResources().getColor(R.color.finish_color_progress_noti));
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        p.setStrokeWidth(strokeWidth);

        RectF bound = new RectF();
        // Insets the oval by the stroke width so the ring's stroke is not clipped at the bitmap
        // edges.
        bound.set(strokeWidth, strokeWidth, mWidth - strokeWidth, mHeight - strokeWidth);
        // This simplifies to 360 minus 1.8 times ram, truncated to int, so the used arc is centred
        // on the 0° (3 o'clock) direction; for example 50 starts at 270 and ends at 450, which is
        // 90.
        float startAngle = (int) ((100 - ram) * 3.6 + (angleFinish / 2));
        cv.drawArc(bound, startAngle, angleFinish, false, p);

        Paint p2 = new Paint();
        p2.setColor(context.getResources().getColor(R.color.unfinish_color_progress_noti));
        p2.setStyle(Paint.Style.STROKE);
        p2.setAntiAlias(true);
        p2.setStrokeWidth(strokeWidth);

        // The unused arc begins 8° after the used arc ends and is 16° shorter than the remainder,
        // leaving an 8° gap at each end; for ram 50 it starts at 458 and sweeps 164.
        cv.drawArc(bound, startAngle + angleFinish + 8, 360 - 16 - angleFinish, false, p2);
        return bitmap;
    }

    public Bitmap buildTextNotiBooster(String textContent) {
        int mHeight = (int) SystemUtils.convertDpToPixel(45, context);
        int mWidth = (int) SystemUtils.convertDpToPixel(200, context);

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
        paint.setColor(context.getResources().getColor(R.color.black));

        paint.setTextSize(txtSize);
        Rect textBound = new Rect();
        paint.getTextBounds(textContent, 0, textContent.length(), textBound);
        // Drawn from x 0, so the text is left-aligned, and anything wider than the 200dp bitmap is
        // clipped.
        cv.drawText(textContent, 0, mHeight / 2 + textBound.height() / 2, paint);

        return bitmap;
    }

    public Bitmap buildTextNotiBoosterButton(String textContent) {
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
        // White text centred with the same arithmetic as the RAM percentage, sized for a 60×34dp
        // button.
        cv.drawText(textContent, mWidth / 2 - textBound.width() / 2, mHeight / 2 + textBound.height() / 2, paint);

        return bitmap;
    }

}
