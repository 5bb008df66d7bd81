/*
 * Lists the packages in the whitelist database in a RecyclerView, with a count label. The entries
 * are loaded once in onCreate, and each one's name and icon are resolved from its package name.
 * Removals arrive as PackageHolder events through EventBus, which delivers them only between
 * onStart and onStop. The handler deletes the database row if it is present, removes the entry
 * from the list, notifies the adapter by position and refreshes the count.
 */
package com.soltanor.cleaner.system.Activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;

import com.soltanor.cleaner.system.Base.BaseToolbarActivity;
import com.soltanor.cleaner.system.Object.WhiteListApp;
import com.soltanor.cleaner.system.adapter.WhiteListAdapter;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.db.WhiteListDatabaseHelper;
import com.soltanor.cleaner.system.event.PackageHolder;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WhiteListActivity extends BaseToolbarActivity {
    private RecyclerView recyclerView;
    private WhiteListDatabaseHelper whiteListDao;
    private WhiteListAdapter adapter;
    private TextView countView;
    private String TAG = "WhiteListActivity";
    private List<WhiteListApp> whiteListApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initList must run before refreshText, which reads the size of whiteListApps.
        setupViews();
    }

    private void setupViews() {
        initList();
        countView = (TextView) findViewById(R.id.txt_app_count);
        refreshText();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter is built from whiteListApps. Later removals change that list and then notify
        // the adapter by position.
        adapter = new WhiteListAdapter(whiteListApps, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

    }

    public void initList() {
        whiteListDao = new WhiteListDatabaseHelper(this);
        whiteListApps = whiteListDao.getAllWhiteListApps();
        Log.d(TAG, "get all apps: " + whiteListApps.size());
        for (WhiteListApp app : whiteListApps) {
            Log.d(TAG, app.getId() + " " + app.getPackageName());
            // Each entry's name and icon are filled in from the installed package through
            // FileUtils on every load.
            app.setAppName(FileUtils.getAppNameFromPackage(getApplicationContext(), app.getPackageName()));
            app.setIcon(FileUtils.getIconFromPackage(app.getPackageName(), getApplicationContext()));
        }

    }


    /**
     * Delivered on the main thread, so the list, the adapter and the count text are updated
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteFromWhiteListEvent(PackageHolder packageHolder) {
        // The database is checked first, so a package already missing from it is skipped there but
        // still looked for in the list.
        if (whiteListDao.isIn(packageHolder.getPackageName())) {
            whiteListDao.deleteApp(new WhiteListApp(packageHolder.getPackageName()));
        }
        // i is declared outside the loop so the removed entry's position can be passed to
        // notifyItemRemoved; removing the third entry, for example, gives i = 2.
        int i = 0;
        for (; i < whiteListApps.size(); i++) {
            if (whiteListApps.get(i).getPackageName().equals(packageHolder.getPackageName())) {
                whiteListApps.remove(i);
                break;
            }
        }
        adapter.notifyItemRemoved(i);
        refreshText();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity receives removal events only while it is started; onStop unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void refreshText() {
        int count = whiteListApps.size();
        countView.setText(count + " ");
        // Only a count above 1 takes the plural string; 0 and 1 both use the singular.
        if (count > 1) {
            ((TextView) findViewById(R.id.txt_app_count_description)).setText(R.string.apps_ignored);
        } else {
            ((TextView) findViewById(R.id.txt_app_count_description)).setText(R.string.app_ignored);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_white_list;
    }
}
