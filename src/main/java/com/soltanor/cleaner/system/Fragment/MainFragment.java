/*
 * Shows RAM and storage usage on the home screen, estimates how much memory a boost could free,
 * and sweeps a meter hand and a circular progress view to that figure. onCreateView inflates the
 * layout, loads the preferences, wires three menu entries to their activities, sizes the meter
 * from a cached or measured layout, and requests a home-screen shortcut once. onStart calls
 * updateStatistics, which fills the text views, computes boostPercent through
 * calculateCurrentBoost, then calls startAnimationProgress to schedule the sweep. onResume then
 * resets the progress and snaps the hand back to the start angle. The fields currentDegree,
 * boostPercent and timer carry state between these steps.
 */
package com.soltanor.cleaner.system.Fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.soltanor.cleaner.system.Activity.CPUCoolerActivity;
import com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivity;
import com.soltanor.cleaner.system.Activity.ScanningJunkActivity;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Object.CircleProcess.ArcProcess;
import com.soltanor.cleaner.system.Object.CircleProcess.CircleProcessUtils;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.alarm.StorageUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.optimizer.lite.R;
import com.soltanor.cleaner.system.scan.MenuActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainFragment extends Fragment {

	// start angle of the meter hand
	private static final float ANGLE_RIGHT = -126.5F;

	private String TAG = "MainFragment";
	/**
	 * Updated on every animation frame; onResume's zero-length rotation ends at ANGLE_RIGHT
	 * whatever the start value, so this initial value never shows.
	 */
	private float currentDegree = Float.MAX_VALUE;
	private View rootView;
	private ArcProcess circleProcess;
	private ImageView meterHand;
	private Timer timer;
	private SharedPreferences preferences;
	private View processLayout;
	private AdView adView;
	/**
	 * Share of memory already free, as a percent; holds 70 until calculateCurrentBoost runs and is
	 * set to 100 shortly after a boost.
	 */
	private int boostPercent = 70;
	
	/**
	 * Waits for the first layout pass so measured sizes are real, stores them in preferences so
	 * initDraw can skip measuring next time, then resizes the meter.
	 */
	private void calculateProcessLayout() {
		Log.d(TAG, "Calling calculate process layout");
		processLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed before doing any work so it runs once; resizing views here would
				// otherwise trigger another layout and call it again.
				processLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int width = processLayout.getMeasuredWidth();
				int height = processLayout.getMeasuredHeight();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(PreferenceKeys.WIDTH_SPEED_POINTER_KEY, width);
				editor.putInt(PreferenceKeys.HEIGHT_SPEED_POINTER_KEY,height);
				editor.apply();
				fixSizeOfProcessLayout(width, height);
			}
		});
	}

	private void updateStatistics() {
		// show rate dialog
		if (preferences.getInt(PreferenceKeys.RATE_US_KEY,0) == 1) {
			// A stored value of 1 means the rate dialog is pending; writing 2 with a synchronous
			// commit keeps it from being shown again.
			MenuActions.showRateDialog(getActivity());
			preferences.edit().putInt(PreferenceKeys.RATE_US_KEY,2).commit();
		}

		// get free memory
		long freememory = FileUtils.getFreeRAM(getContext());
		long totalmemory = FileUtils.getTotalRAM(getContext());

		// set text view free memory
		Log.d(TAG, "Set text in main fragment");
		((TextView) rootView.findViewById(R.id.txt_free_ram))
				.setText(FileUtils.convertFileSizeInReduceUnit(freememory));
		((TextView) rootView.findViewById(R.id.txt_total_ram))
				.setText(FileUtils.convertFileSizeInReduceUnit(totalmemory));

		// set ram usage percent
		((TextView) rootView.findViewById(R.id.percent_ram_usage))
				.setText("" + (int) ((1.f - (float) freememory / totalmemory) * 100));

		// set storage usage
		long storageFree;
		long storageTotal;
		// A zero SD card total means only internal storage is counted; otherwise internal and SD
		// figures are added together.
		if (StorageUtils.getSDCardTotal(getContext()) == 0) {
			storageFree = StorageUtils.getSystemSpaceFree(getContext());
			storageTotal = StorageUtils.getSystemSpaceTotal(getContext());
		}
		else{
			storageFree = StorageUtils.getSystemSpaceFree(getContext()) + StorageUtils.getSDCardFree(getContext());
			storageTotal = StorageUtils.getSystemSpaceTotal(getContext()) + StorageUtils.getSDCardTotal(getContext());
		}
		// For example 64 GB total with 16 GB free gives 48 / 64 * 100 = 75.0, shown as "75"
		// because the int cast truncates.
		double percentStorageUsage = ((double) (storageTotal-storageFree) / storageTotal * 100);

		((TextView) rootView.findViewById(R.id.txt_storage_free))
				.setText(FileUtils.convertFileSizeInReduceUnit(storageFree));
		((TextView) rootView.findViewById(R.id.txt_storage_total))
				.setText(FileUtils.convertFileSizeInReduceUnit(storageTotal));
		((TextView) rootView.findViewById(R.id.txt_percent_storage_usage))
				.setText("" + (int) percentStorageUsage);

		// compute boost and animate the meter
		calculateCurrentBoost(freememory);
		// Must follow calculateCurrentBoost, since the animation's target angle is derived from
		// boostPercent.
		startAnimationProgress();
	}

	/**
	 * Broadcasts the launcher install-shortcut action with a target intent that opens
	 * ChooseScanningBoostActivity, labelled "Boost+" with the one-tap icon.
	 */
	public void addShortCut(){
		Intent shortcutIntent = new Intent(getContext(),ChooseScanningBoostActivity.class);
		shortcutIntent.putExtra("duplicate", false);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		String shortname = "Boost+";
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,shortname);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getContext(), R.mipmap.ic_one_tap_boost));
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getContext().sendBroadcast(intent);
	}

	/**
	 * Reports 100 if the last boost is within TIME_BOOST_INTERVAL; otherwise adds up the PSS of
	 * running services from non-system, non-updated-system packages other than this app, and sets
	 * boostPercent to free RAM as a share of free plus reclaimable memory.
	 */
	public void calculateCurrentBoost(long freeRam){
		SharedPreferences preferences = getContext().getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY,Context.MODE_PRIVATE);
		// A default of 0 makes the elapsed time huge, so a device that never boosted falls through
		// to the full calculation.
		long timeBoost = preferences.getLong(PreferenceKeys.TIME_BOOST_KEY,0);
		if (System.currentTimeMillis() - timeBoost < PreferenceKeys.TIME_BOOST_INTERVAL){
			Log.d("Main","Just boost in 5 minutes");
			boostPercent = 100;
			return;
		}
		long boostAbleMemory = 0;
		// get running process
		ActivityManager manager = (ActivityManager) getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServices = manager
				.getRunningServices(Integer.MAX_VALUE);

		List<AppInfo> packages = new ArrayList<>();
		for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
			// skip system and updated system apps
			try{
				// If the package lookup throws NameNotFoundException, neither check skips the
				// service, so it is still counted.
				if ((getContext().getPackageManager().getApplicationInfo(runningServiceInfo.service.getPackageName(),0).flags & ApplicationInfo.FLAG_SYSTEM ) == ApplicationInfo.FLAG_SYSTEM){
					continue;
				}
				if ((getContext().getPackageManager().getApplicationInfo(runningServiceInfo.service.getPackageName(),0).flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP ) != 0){
					continue;
				}
			}catch (PackageManager.NameNotFoundException e){
			}
			// Excludes services whose process name equals this app's package name, so the cleaner
			// does not count its own main process.
			if (runningServiceInfo.process.equals(getContext().getPackageName())){
				continue;
			}

			AppInfo appInfo = new AppInfo(runningServiceInfo.service.getPackageName(),runningServiceInfo.pid);
			Debug.MemoryInfo[] memoryInfos = manager.getProcessMemoryInfo(new int[]{runningServiceInfo.pid});
			// getTotalPss reports kilobytes; multiplying by 1024 gives bytes.
			long memory = memoryInfos[0].getTotalPss() * 1024;

			// When an equal entry already exists with the same pid, the memory is not added again,
			// so several services in one process count once; indexOf returns the first equal entry
			// only.
			if (!packages.contains(appInfo)){
				packages.add(appInfo);
			}else{
				AppInfo inArrayInfo = packages.get(packages.indexOf(appInfo));
				if (appInfo.pid == inArrayInfo.pid){
					continue;
				}
			}
			// calculate memory
			boostAbleMemory+=memory;
		}


		// For example 1,000 MB free and 250 MB reclaimable gives 1000 / 1250 * 100 = 80.
		boostPercent = (int) ((float)freeRam / (freeRam + boostAbleMemory) * 100);
		Log.d(TAG,"calculate current boost finish");
	}

	/**
	 * The flag is written before the broadcast, so the shortcut request is sent at most once while
	 * this preference is kept.
	 */
	public void createShortcut(){
		boolean createdShoutcut = preferences.getBoolean(PreferenceKeys.CREATE_SHORT_CUT_KEY,false);
		if (!createdShoutcut){
			preferences.edit().putBoolean(PreferenceKeys.CREATE_SHORT_CUT_KEY,true).commit();
			addShortCut();
		}
	}
	
	/**
	 * Scales the meter from the container size. With width 1000 and height 800 the circle is 550,
	 * its background 440, the hand 374 by 37 with a bottom margin of about 400 - 74.4 = 325, and
	 * the layout shifts down by 550 / 11 = 50 (integer division).
	 */
	public void fixSizeOfProcessLayout(int width, int height) {
		Log.d(TAG, "calling on fix size process layout: width "+width+" height "+height);
		int widthCircle = (int) (width * 0.55);
		ViewGroup.LayoutParams layoutParams = rootView.findViewById(R.id.circle_process)
				.getLayoutParams();
		layoutParams.height = widthCircle;
		layoutParams.width = widthCircle;
		rootView.findViewById(R.id.circle_process).setLayoutParams(layoutParams);

		// fix size background hand meter
		layoutParams = rootView.findViewById(R.id.imageBackgroundProcess)
				.getLayoutParams();
		layoutParams.width = layoutParams.height = (int) (widthCircle * 0.8);
		rootView.findViewById(R.id.imageBackgroundProcess).setLayoutParams(layoutParams);

		// The cast needs meter_hand's layout params to be RelativeLayout.LayoutParams, otherwise a
		// ClassCastException is thrown.
		RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.meter_hand)
				.getLayoutParams();
		layoutParams1.height = (int) (widthCircle * 0.68);
		layoutParams1.width = (int) (widthCircle * 0.68 * 0.1);
		layoutParams1.setMargins(0, 0, 0,(int) ( height/2 - 0.68 * widthCircle * 0.19895704057999997));
		rootView.findViewById(R.id.meter_hand).setLayoutParams(layoutParams1);

		// fix position layout
		processLayout.setTranslationY(widthCircle / 11);
		rootView.findViewById(R.id.ll_circle_txt).setTranslationY((float) -(widthCircle * 0.12));
		rootView.findViewById(R.id.txt_speed_booster)
				.setTranslationY((float) (widthCircle * 0.8 / 2. * 0.53));
		Log.d(TAG, "Done fix size process layout");
	}
	
	/**
	 * Uses the stored size when both values are non-zero; a missing or zero value falls back to
	 * measuring after layout.
	 */
	public void initDraw() {
		processLayout = rootView.findViewById(R.id.layout_process_hand);

		// use saved size if available
		if (preferences.contains(PreferenceKeys.WIDTH_SPEED_POINTER_KEY)){
			int width = preferences.getInt(PreferenceKeys.WIDTH_SPEED_POINTER_KEY,0);
			int height = preferences.getInt(PreferenceKeys.HEIGHT_SPEED_POINTER_KEY,0);
			if (width != 0 && height != 0) {
				fixSizeOfProcessLayout(width, height);
				return;
			}
		}
		calculateProcessLayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d(TAG, "calling on create view");
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		circleProcess = (ArcProcess) rootView.findViewById(R.id.circle_process);
		meterHand = (ImageView) rootView.findViewById(R.id.meter_hand);

		// init font face
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/UTM Avo.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build());

		// init preference
		preferences = getContext().getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY,
				Context.MODE_PRIVATE);

		// menu click listeners
		View cleanJunkLayout = rootView.findViewById(R.id.layout_clean_junk_files);
		// Each menu entry only starts its activity; the statistics are refreshed by onStart when
		// the user comes back.
		cleanJunkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ScanningJunkActivity.class);
				startActivity(intent);
			}
		});

		View speedBoosterLayout = rootView.findViewById(R.id.layout_booster_phone);
		speedBoosterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ChooseScanningBoostActivity.class);
				startActivity(intent);
			}
		});

		View batterySaverLayout = rootView.findViewById(R.id.layout_cpu_cooler);
		batterySaverLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CPUCoolerActivity.class);
				startActivity(intent);
			}
		});

		// Both calls read the preferences field, so they must run after it is assigned above.
		initDraw();
		createShortcut();
		return rootView;
	}


	@Override
	public void onDestroy() {

		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		// The timer is created in startAnimationProgress during onStart; cancelling stops any tick
		// still pending.
		timer.cancel();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Resets the progress to 0 and snaps the hand to ANGLE_RIGHT with a zero-duration, fill-after
	 * rotation. It uses the same pivot as startAnimationProgress (horizontal centre, 80.1% of the
	 * height), so the hand turns about one point. Because onStart delays the sweep by 50 ms, this
	 * reset normally lands first.
	 */
	@Override
	public void onResume() {
		circleProcess.setProgress(0);

		RotateAnimation animation = new RotateAnimation(currentDegree,
				ANGLE_RIGHT, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF,
				0.801043F);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setDuration(0);
		meterHand.startAnimation(animation);

		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		updateStatistics();
	}

	/**
	 * Converts boostPercent to a target angle and builds a three-second eased rotation from
	 * ANGLE_RIGHT. Its applyTransformation also records currentDegree and mirrors it into the
	 * circle's progress, capped at 100.
	 */
	public void startAnimationProgress() {
		timer = null;
		timer = new Timer();
		final float targetDegree = CircleProcessUtils.toDegreePercent(boostPercent);
		final RotateAnimation animation = new RotateAnimation(ANGLE_RIGHT,
				targetDegree, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF,
				0.801043F) {
			@Override
			public void applyTransformation(float interpolatedTime,
											   Transformation t) {
				// Linear between start and target over interpolatedTime, which the FastOutSlowIn
				// interpolator has already eased; at 0.5 the hand sits midway between ANGLE_RIGHT
				// and targetDegree.
				currentDegree = (ANGLE_RIGHT)
						+ (targetDegree - ANGLE_RIGHT) * interpolatedTime;
				Log.d("currentDegreeTrace", currentDegree + " : " + CircleProcessUtils.toPercentFromDegres(currentDegree) + "    max: "+boostPercent);
				super.applyTransformation(interpolatedTime, t);
				int percent = Math.round(CircleProcessUtils
						.toPercentFromDegres(currentDegree));
				circleProcess.setProgress(percent > 100 ? 100 : percent);
			}
		};
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setInterpolator(new FastOutSlowInInterpolator());
		animation.setDuration(3000);
		try {
			// First tick after 50 ms, repeating every 20 ms. The posted runnable starts the
			// animation and then cancels the timer, which stops further ticks; the animation must
			// start on the UI thread, hence runOnUiThread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Exceptions are swallowed here, for example when getActivity() returns null
					// because the fragment has been detached before the tick.
					try {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								meterHand.startAnimation(animation);
								timer.cancel();
							}
						});
					} catch (Exception e) {
					}

				}
			}, 50, 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
