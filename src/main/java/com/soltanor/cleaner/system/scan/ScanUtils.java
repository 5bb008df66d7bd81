/*
 * Static helpers for the scan and duplicate screens. Find and getDuplicates group the files under
 * up to two roots by byte length, and getHash gives an MD5 of a size-dependent prefix of a file.
 * getIconAndPosition and getIconAndAppName fill an AppScanGroup and its AppInfo items with
 * position labels, icons and file types through getIconByExtension, which uses decodeImageFile for
 * image thumbnails. The check and uncheck methods flip the clean flag of one item or a whole
 * group, then rewrite the group's "checked / total" label and clean state. The rest drive the
 * delete button's scroll behavior and the cleaning progress bar.
 */
package com.soltanor.cleaner.system.scan;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Object.AppScanGroup;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class ScanUtils {

    /**
     * Depth-first walk that adds each regular file's absolute path to the list for its length in
     * filesHash, creating that list on first use. The map is shared across calls, so several roots
     * can be merged into it. A folder that can't be listed returns null from list and is skipped
     * along with everything below it.
     */
    public static void Find(String path, HashMap<Long, ArrayList<String>> filesHash) {
        File directory = new File(path);

        // Get all files from a directory.
        String[] fList = directory.list();
        if (fList != null) {
            if (directory.canRead()) {
                for (String file : fList) {
                    File f = new File(path + "/" + file);
                    if (f.isFile()) {

                        // Save every files path based on their size.
                        long fileLength = f.length();
                        ArrayList<String> sameSizePaths = filesHash.get(fileLength);
                        if(sameSizePaths == null){
                            sameSizePaths = new ArrayList<String>();
                            filesHash.put(fileLength,sameSizePaths);
                        }
                        sameSizePaths.add(f.getAbsolutePath());

                    } else if (f.isDirectory()) {
                        Find(f.getAbsolutePath(), filesHash);
                    }
                }
            }
        }
    }

    public static void checkItemDuplicate(ArrayList<AppInfo> appInfoListOld, int position, AppScanGroup appScans) {
        // Marks one item, then rebuilds the label and state. With 3 items of which 2 are now
        // clean, the label is "2 / 3" and the state is STATE_SOME_CHECKED. Only when every item is
        // clean does the loop reach the last index and set STATE_ALL_CHECKED. position must be a
        // valid index, or get throws.
        appInfoListOld.get(position).setClean(true);
        appScans.setAppScans(appInfoListOld);
        int cleanCount = 0;
        for (AppInfo app : appScans.getAppScans()) {
            if (app.isClean()) cleanCount++;
        }
        appScans.setNumFileDelete(cleanCount + " / " + appScans.getAppScans().size());
        for (int i = 0; i < appInfoListOld.size(); i++) {
            if (!appInfoListOld.get(i).isClean()) {
                appScans.setCleanState(AppScanGroup.STATE_SOME_CHECKED);
                break;
            } else {
                if (i == appInfoListOld.size() - 1) {
                    appScans.setCleanState(AppScanGroup.STATE_ALL_CHECKED);
                }
            }
        }
    }

    public static void checkListDuplicate(ArrayList<AppInfo> appInfoListOld, AppScanGroup appScans) {
        for (AppInfo app : appInfoListOld) {
            app.setClean(true);
        }
        // The label is built from the group's list before setAppScans replaces it, and both sides
        // use that same size, so 4 items give "4 / 4".
        appScans.setNumFileDelete(appScans.getAppScans().size() + " / " + appScans.getAppScans().size());
        appScans.setAppScans(appInfoListOld);
        appScans.setCleanState(AppScanGroup.STATE_ALL_CHECKED);
    }

    /**
     * Reads the file twice: first only the bounds, so no pixels are allocated, then the pixels at
     * a power-of-two sample size. Returns null if reading fails, memory runs out or the data can't
     * be decoded.
     */
    public static Bitmap decodeImageFile(File f, int requiredWidth, int requiredHeight) {
        try {
            // Decode the image dimension from internal storage.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(f);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            // Find the scale value (power of 2) for decoding image
            int scale = 1;
            // Doubles the scale while halving once more still meets both required sizes. A
            // 1000x800 image with 96x96 required stops at 8, because 1000/8/2 is 62, and decodes
            // to about 125x100.
            while (options.outWidth / scale / 2 >= requiredWidth && options.outHeight / scale / 2 >= requiredHeight) {
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            stream = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options2);
            stream.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Here "duplicate" means same byte length, not same content. roots[0] is required; a second
     * root is optional and any further roots are ignored.
     */
    public static ArrayList<File> getDuplicates(File[] roots){
        ArrayList<File> duplicateList = new ArrayList<>();

        // Save all the files path with same size.
        HashMap<Long, ArrayList<String>> filesHash = new HashMap<Long, ArrayList<String>>();
        Find(roots[0].getAbsolutePath(), filesHash);
        try {
            // A missing second root throws ArrayIndexOutOfBoundsException here, which is printed,
            // and the result then rests on the first root alone.
            Find(roots[1].getAbsolutePath(), filesHash);
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        // run through the hash map, if at least two files have the same size
        // add all of them to the duplicate list
        for (ArrayList<String> filelist : filesHash.values()) {
            // Output order follows HashMap iteration, not size. A file reached through both roots
            // fills its size list twice and so always appears, twice.
            if (filelist.size() > 1) {
                for (String filepath : filelist) {
                    duplicateList.add(new File(filepath));
                }
            }
        }
        return  duplicateList;
    }

    /**
     * Returns the hex MD5 of a prefix of the file, or an empty string if the digest can't be
     * created or reading fails. Files that differ only past the prefix get the same result.
     * BigInteger.toString(16) drops leading zeros, so the text may be shorter than 32 digits.
     */
    public static String getHash(File f) {
        String result = "";
        FileInputStream fis = null;

        try {

            MessageDigest md = null;

            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException("Cannot initialize MD5 hash function", ex);
            }
            fis = new FileInputStream(f);
            BigInteger bi;
            // Prefix length depends on size. Above 1 MiB it is a hundredth of the file, so
            // 2,000,000 bytes hashes the first 20,000. Above 10 KiB it is a tenth, so 50,000 bytes
            // hashes 5,000. Otherwise the whole file is hashed.
            if (f.length() > 1048576) {
                byte[] buffer = new byte[(int) (f.length() / 100)];
                fis.read(buffer);
                fis.close();
                bi = new BigInteger(1, md.digest(buffer));
                result = bi.toString(16);
            } else if (f.length() > 10240) {
                byte[] buffer = new byte[(int) f.length() / 10];
                fis.read(buffer);
                fis.close();
                bi = new BigInteger(1, md.digest(buffer));
                result = bi.toString(16);
            } else {
                byte[] buffer = new byte[(int) f.length()];
                fis.read(buffer);
                fis.close();
                bi = new BigInteger(1, md.digest(buffer));
                result = bi.toString(16);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RuntimeException rte) {
            rte.printStackTrace();
        } finally {
            // Closes the stream when an exception skipped the close inside a branch; closing it
            // again after a normal branch has no further effect.
            try {
                if (fis != null) fis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Fills each item of the group in place with its index, the group's position, its icon and the
     * group's total size as its clean size, then returns that same list. The package-name field is
     * used as the file path here.
     */
    public static ArrayList<AppInfo> getIconAndAppName(Context context, AppScanGroup appGroup) {
        ArrayList<AppInfo> appInfos = appGroup.getAppScans();
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo appInfo = appInfos.get(i);
            appInfo.setPosition(i);
            appInfo.setParentPosition(appGroup.getPosition());
            // getIconByExtension also sets the item's file type, so it must run before the APK
            // comparison below.
            appInfo.setIcon(getIconByExtension(context, appInfo.getPackageName(), appInfo));
            appInfo.setCleanSize(appGroup.getFilesSize());
            if (appInfo.getFileType().equals(context.getString(R.string.file_type_apk))) {
                appInfo.setAppName(FileUtils.getApkAppName(context, appInfo.getPackageName()));
            }
            // The last item is always left unchecked, so a non-empty group never ends this call
            // fully marked clean.
            if (i == appInfos.size() - 1) {
                appInfo.setClean(false);
            }
        }

        return appInfos;
    }

    public static AppScanGroup getIconAndPosition(Context context, AppScanGroup appScans, int i, int size) {
        // Labels are one-based: i = 0 with size 5 gives "1 / 5". The group icon comes from the
        // first item, so the list must not be empty.
        appScans.setPositionGroup((i + 1) + " / " + size);
        appScans.setPosition(i);

        ArrayList<AppInfo> appInfos = appScans.getAppScans();
        AppInfo appInfo = appInfos.get(0);
        appScans.setIcon(getIconByExtension(context, appInfo.getPackageName(), appInfo));
        appScans.setAppScans(getIconAndAppName(context, appScans));
        // Counted after getIconAndAppName has unchecked the last item, so a group of 3 that was
        // fully clean shows "2 / 3".
        int cleanCount = 0;
        for (AppInfo info : appScans.getAppScans()) {
            if (info.isClean()) cleanCount++;
        }
        appScans.setNumFileDelete(cleanCount + " / " + appScans.getAppScans().size());
        return appScans;
    }

    /**
     * Chooses the icon by extension, compared case-insensitively, and records the matching
     * file-type string on appInfo as a side effect. A path with no extension, and a non-folder
     * with an unlisted extension, both get the unknown type and the folder icon.
     */
    public static Drawable getIconByExtension(Context context, String filePath, AppInfo appInfo) {
        Drawable drawable;

        String extension = SystemUtils.getFileExtension(filePath);

        if (extension == null) {
            appInfo.setFileType(context.getString(R.string.file_type_unknown));
            drawable = context.getResources().getDrawable(R.drawable.ic_folder);
            return drawable;
        }

        if (extension.equalsIgnoreCase("apk")) {
            appInfo.setFileType(context.getString(R.string.file_type_apk));
            drawable = FileUtils.getApkAppIcon(context, filePath);
        } else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("tiff")) {
            appInfo.setFileType(context.getString(R.string.file_type_img));
            try {
                // Images are decoded down toward 48 dp square; a null bitmap or any exception
                // falls back to the generic image icon.
                Bitmap bitmap = decodeImageFile(new File(filePath), (int) SystemUtils.convertDpToPixel(48, context), (int) SystemUtils.convertDpToPixel(48, context));
                drawable = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : context.getResources().getDrawable(R.drawable.ic_image);
            } catch (Exception e) {
                drawable = context.getResources().getDrawable(R.drawable.ic_image);
            }
        } else if (extension.equalsIgnoreCase("zip")) {
            appInfo.setFileType(context.getString(R.string.file_type_zip));
            drawable = context.getResources().getDrawable(R.drawable.ic_zip);
        } else if (extension.equalsIgnoreCase("rar")) {
            appInfo.setFileType(context.getString(R.string.file_type_rar));
            drawable = context.getResources().getDrawable(R.drawable.ic_rar);
        } else if (extension.equalsIgnoreCase("pdf")) {
            appInfo.setFileType(context.getString(R.string.file_type_pdf));
            drawable = context.getResources().getDrawable(R.drawable.ic_pdf);
        } else if (extension.equalsIgnoreCase("txt")) {
            appInfo.setFileType(context.getString(R.string.file_type_txt));
            drawable = context.getResources().getDrawable(R.drawable.ic_txt);
        } else if (extension.equalsIgnoreCase("html")) {
            appInfo.setFileType(context.getString(R.string.file_type_html));
            drawable = context.getResources().getDrawable(R.drawable.ic_html);
        } else if (extension.equalsIgnoreCase("xml")) {
            appInfo.setFileType(context.getString(R.string.file_type_xml));
            drawable = context.getResources().getDrawable(R.drawable.ic_xml);
        } else if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("m4a") || extension.equalsIgnoreCase("ogg")) {
            appInfo.setFileType(context.getString(R.string.file_type_mp3));
            drawable = context.getResources().getDrawable(R.drawable.ic_mp3);
        } else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
            appInfo.setFileType(context.getString(R.string.file_type_doc));
            drawable = context.getResources().getDrawable(R.drawable.ic_doc);
        } else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
            appInfo.setFileType(context.getString(R.string.file_type_ppt));
            drawable = context.getResources().getDrawable(R.drawable.ic_ppt);
        } else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
            appInfo.setFileType(context.getString(R.string.file_type_xls));
            drawable = context.getResources().getDrawable(R.drawable.ic_xls);
        } else if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("3gp") || extension.equalsIgnoreCase("flv") || extension.equalsIgnoreCase("m4v")) {
            appInfo.setFileType(context.getString(R.string.file_type_mp4));

            try {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                // A null thumbnail or any exception falls back to the generic video icon.
                drawable = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : context.getResources().getDrawable(R.drawable.ic_video);
            } catch (Exception e) {
                drawable = context.getResources().getDrawable(R.drawable.ic_video);
            }
        } else {
            // Unlisted extensions, such as a folder whose name contains a dot, are told apart by
            // checking the path on disk.
            File file = new File(filePath);
            if (file.isDirectory()) {
                appInfo.setFileType(context.getString(R.string.file_type_folder));
                drawable = context.getResources().getDrawable(R.drawable.ic_folder);
            } else {
                appInfo.setFileType(context.getString(R.string.file_type_unknown));
                drawable = context.getResources().getDrawable(R.drawable.ic_folder);
            }
        }

        return drawable;
    }

    /**
     * Hides the delete button's container when dy exceeds 10 and shows it when dy is negative; a
     * dy from 0 to 10 changes nothing. The button's clickable flag doubles as the visible state,
     * so each animation plays only on a change, not on every scroll event. Both animations are
     * loaded once and reused.
     */
    public static void setCleanBtnBehaviorWhenScroll(RecyclerView recyclerView, Activity activity) {
        final Button cleanButton = (Button) activity.findViewById(R.id.btnDelete);
        final Animation animationShow = AnimationUtils.loadAnimation(activity.getApplication(), R.anim.btn_clean_show);
        final Animation animationHide = AnimationUtils.loadAnimation(activity.getApplication(), R.anim.btn_clean_hide);
        final RelativeLayout layoutButton = (RelativeLayout) activity.findViewById(R.id.frame_btn_delete);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 10) {
                    if (cleanButton.isClickable()) {
                        layoutButton.startAnimation(animationHide);
                    }
                    cleanButton.setClickable(false);
                }
                if (dy < 0) {
                    if (!cleanButton.isClickable()) {
                        layoutButton.startAnimation(animationShow);
                    }
                    cleanButton.setClickable(true);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * On API 11 and later the bar animates from its current value to precentInt over one second
     * with deceleration; older versions jump straight to it. The text shows the final value at
     * once, so 75 sets "75%" while the bar is still moving.
     */
    public static void setProgressCleaning(int precentInt, ProgressBar progressClean, TextView precentTv) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressClean, "progress", precentInt);
            animation.setDuration(1000);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } else {
            progressClean.setProgress(precentInt);
        }
        precentTv.setText(precentInt + "%");
    }

    public static void unCheckItemDuplicate(ArrayList<AppInfo> appInfoListOld, int position, AppScanGroup appScans) {
        // Mirror of checkItemDuplicate: any item still clean gives STATE_SOME_CHECKED, and only a
        // full pass with none clean gives STATE_NONE_CHECKED. If 1 of 3 is still clean, the label
        // reads "1 / 3".
        appInfoListOld.get(position).setClean(false);
        appScans.setAppScans(appInfoListOld);

        int cleanCount = 0;
        for (AppInfo app : appScans.getAppScans()) {
            if (app.isClean()) cleanCount++;
        }
        appScans.setNumFileDelete(cleanCount + " / " + appScans.getAppScans().size());

        for (int i = 0; i < appInfoListOld.size(); i++) {
            if (appInfoListOld.get(i).isClean()) {
                appScans.setCleanState(AppScanGroup.STATE_SOME_CHECKED);
                break;
            } else {
                if (i == appInfoListOld.size() - 1) {
                    appScans.setCleanState(AppScanGroup.STATE_NONE_CHECKED);
                }
            }
        }
    }

    public static void unCheckListDuplicate(ArrayList<AppInfo> appInfoListOld, AppScanGroup appScans) {
        for (AppInfo app : appInfoListOld) {
            app.setClean(false);
        }
        // The label always starts at zero, such as "0 / 4", with the total taken from the group's
        // list before it is replaced.
        appScans.setNumFileDelete("0 / " + appScans.getAppScans().size());
        appScans.setAppScans(appInfoListOld);
        appScans.setCleanState(AppScanGroup.STATE_NONE_CHECKED);
    }

}
