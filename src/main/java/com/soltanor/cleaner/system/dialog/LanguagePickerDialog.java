/*
 * Lets the user pick the app language from a fixed list and applies it at once. onCreate reads the
 * saved language index from the cleanSetting preferences, marks that entry chosen, and shows
 * LANGUAGES in a RecyclerView. Tapping a row saves its index, switches the activity's resource
 * locale, starts MainActivity and finishes the current activity. It then moves the chosen mark to
 * the tapped row. The marks live on the static LANGUAGES array, so every instance of the dialog in
 * the process shares them.
 */
package com.soltanor.cleaner.system.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.soltanor.cleaner.system.Activity.MainActivity;
import com.soltanor.cleaner.system.Object.LanguageItem;
import com.soltanor.cleaner.system.adapter.LanguageAdapter;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.event.RecyclerTouchListener;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.Arrays;
import java.util.Locale;

public class LanguagePickerDialog extends Dialog {
    /**
     * Array positions are what gets saved, so reordering or inserting entries changes which
     * language a stored index points to. Entry 0 takes its code from the default locale at the
     * moment the class is loaded.
     */
    public static final LanguageItem[] LANGUAGES = {
            new LanguageItem("Automatic", Locale.getDefault().getLanguage()),
            new LanguageItem("English", "en"),
            new LanguageItem("Deutsch", "de"),
            new LanguageItem("French", "fr"),
            new LanguageItem("Russian", "ru"),
            new LanguageItem("Turkish", "tr"),
            new LanguageItem("Viet Nam", "vi"),
    };

    public RecyclerView languageList;
    public Activity activity;
    public Context context;
    private Locale currentLocale;
    /**
     * Assigned in onCreate; saveLanguage uses it, so saveLanguage can only run after the dialog
     * has been created.
     */
    private SharedPreferences preferences;

    public LanguagePickerDialog(Activity a) {
        super(a);
        this.context = a.getApplicationContext();
        this.activity = a;
    }

    private void saveLanguage(int index) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as a decimal string: position 3 becomes "3", which onCreate turns back into an
        // index with Integer.parseInt.
        editor.putString(PreferenceKeys.LANGUAGE_KEY, index + "");
        editor.commit();
    }

    /**
     * Notify the adapter
     *
     * @param index         index of language chosen by user
     */
    public void notifyAdapterChangeAll(LanguageAdapter adapter, int index) {
        // Clears every chosen entry and notifies each cleared row, so old marks disappear even if
        // more than one was set.
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].getChosen()) {
                LANGUAGES[i].setChosen(false);
                adapter.notifyItemChanged(i);
            }
        }
        // index must lie in 0..LANGUAGES.length-1, or this throws ArrayIndexOutOfBoundsException.
        LANGUAGES[index].setChosen(true);
        adapter.notifyItemChanged(index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language_picker);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = width / 4 * 3;
        getWindow().setAttributes(layoutParams);

        // Get chosen language
        preferences = getContext().getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
        // With nothing saved, the default "0" selects the Automatic entry; a saved "3" marks
        // French.
        String chosenLanguage = preferences.getString(PreferenceKeys.LANGUAGE_KEY, "0");
        LANGUAGES[Integer.parseInt(chosenLanguage)].setChosen(true);

        // Setting recycler view of languages
        languageList = (RecyclerView) findViewById(R.id.language_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        languageList.setLayoutManager(mLayoutManager);
        // Arrays.asList wraps the array without copying, so the adapter sees the same LanguageItem
        // objects whose flags notifyAdapterChangeAll changes.
        final LanguageAdapter adapter = new LanguageAdapter(Arrays.asList(LANGUAGES));
        languageList.setAdapter(adapter);

        languageList.addOnItemTouchListener(new RecyclerTouchListener(getContext(), languageList,
                new RecyclerTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        LanguageItem language = LANGUAGES[position];
                        // Saving comes first so the choice is stored before setLocale finishes the
                        // activity; the adapter update runs last, after the dialog is dismissed.
                        saveLanguage(position);
                        setLocale(language.getLangCode());
                        notifyAdapterChangeAll(adapter, position);
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {

                    }
                }));

        ImageButton closeButton = (ImageButton) findViewById(R.id.img_btn_close_dialog);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * @param lang, language code
     */
    public void setLocale(String lang) {
        // Only a language code is given, with no country, so resources are chosen by language
        // alone.
        currentLocale = new Locale(lang);
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = currentLocale;
        // Changes the configuration of the activity's Resources in place. Views already on screen
        // keep their old text, which is why a fresh MainActivity is started below.
        res.updateConfiguration(conf, dm);

        // The new MainActivity inflates its views under the updated configuration; finishing the
        // current activity removes the screen still showing the old strings.
        Intent refresh = new Intent(activity, MainActivity.class);
        activity.startActivity(refresh);
        dismiss();
        activity.finish();
    }
}
