/*
 * Shows a list of launchable activities and returns the one the user taps to the calling activity.
 * onCreate sets up the toolbar, the list, a progress dialog and the adapter, then starts a
 * background thread that runs loadApps. loadApps queries launcher activities, sorts them by label,
 * puts the default home activity first and fills the adapter. It then messages the main-thread
 * handler, which attaches the adapter and dismisses the dialog. A tap finishes the activity with
 * the package, activity name and label as result extras.
 */
package eu.ralvavik.edgesenseplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SingleAppPicker extends AppCompatActivity implements Runnable {

    private ProgressDialog progressDialog;
    private ListView listView;

    protected AppListAdapter adapter;

    /**
     * Created during activity construction on the main thread, so handleMessage runs there. The
     * adapter is attached to the list only after loadApps has filled it, and the wait dialog
     * closes at the same moment.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            listView.setAdapter(adapter);

            progressDialog.dismiss();

        }
    };


    /**
     * The caller reads the extras "package", "activity" and "name" together with RESULT_OK. The
     * intent's package is also set to the chosen app.
     */
    protected void returnResult(AppEntry selectedApp) {
        Intent resultIntent = new Intent();
        resultIntent.setPackage(selectedApp.packageName);
        resultIntent.putExtra("package", selectedApp.packageName);
        resultIntent.putExtra("activity", selectedApp.activityName);
        resultIntent.putExtra("name", selectedApp.label);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Runs on the worker thread started in onCreate. It expects adapter to exist already and ends
     * by signalling the handler.
     */
    public void loadApps() {
        final PackageManager pm = getPackageManager();
        ArrayList<ResolveInfo> applications = new ArrayList<>(pm.queryIntentActivities(createLauncherIntent(), 0));

        // Sorting is case-insensitive on the loaded label. Labels are loaded again for each
        // comparison.
        Collections.sort(applications, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo obj1, ResolveInfo obj2) {
                return obj1.loadLabel(pm).toString().compareToIgnoreCase(obj2.loadLabel(pm).toString());
            }
        });

        // The default home activity is resolved separately and added before the sorted list. If it
        // also appears among launcher activities with the same label, package and activity, addApp
        // skips that later copy, so it stays first.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo defaultLauncher = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        pm.getInstalledApplications(PackageManager.GET_META_DATA);

        AppEntry homeAppEntry = new AppEntry(
                defaultLauncher.loadLabel(pm).toString(),
                defaultLauncher.activityInfo.packageName,
                defaultLauncher.activityInfo.name,
                defaultLauncher.loadIcon(pm),
                false
        );
        adapter.addApp(homeAppEntry);

        for (int i = 0; i < applications.size(); ++i) {
            ResolveInfo info = applications.get(i);
            CharSequence label = info.loadLabel(pm);
            AppEntry appEntry = new AppEntry(
                    label.toString(),
                    info.activityInfo.packageName,
                    info.activityInfo.name,
                    info.loadIcon(pm),
                    false);
            adapter.addApp(appEntry);
        }

        // The message carries no data; its arrival alone tells the main thread that loading is
        // done.
        handler.sendEmptyMessage(0);
    }

    /**
     * Matches activities declared as ACTION_MAIN with CATEGORY_LAUNCHER, which are the entries an
     * app launcher shows.
     */
    protected Intent createLauncherIntent() {
        Intent res = new Intent(Intent.ACTION_MAIN, null);
        res.addCategory(Intent.CATEGORY_LAUNCHER);

        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // configuration changes are ignored
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Helper.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_picker_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.normalapps);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null);
        upArrow.setColorFilter(getBaseContext().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        listView = findViewById(R.id.list);

        listView.setDrawingCacheEnabled(true);
        listView.setSmoothScrollbarEnabled(true);
        listView.setScrollingCacheEnabled(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setItemsCanFocus(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnResult(adapter.getItem(position));
            }
        });

        // The dialog is shown before the worker thread starts, so the handler always has a dialog
        // to dismiss.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait_please));
        progressDialog.show();

        // The adapter must exist before the thread starts, since loadApps adds entries to it.
        adapter = new AppListAdapter(getBaseContext(), R.layout.app_picker_list_item);

        new Thread(this).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes directly, and the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void run() {
        loadApps();
    }

    /**
     * Keeps its own items list and overrides getCount, getItem and getItemId to use it, so the
     * ArrayAdapter's internal list stays unused. Rows are built by getView.
     */
    private class AppListAdapter extends ArrayAdapter<AppEntry> {
        public ArrayList<AppEntry> items;
        private LayoutInflater inflater;
        private int layoutResId;

        public AppListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            items = new ArrayList<AppEntry>();
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutResId = textViewResourceId;
        }

        /**
         * Duplicates are dropped using isSameApp. For example, adding an entry whose label,
         * package and activity all match an existing one leaves the count unchanged. A different
         * label alone makes it a new entry.
         */
        public void addApp(AppEntry app) {
            if (!containsApp(app)) {
                items.add(app);
                notifyDataSetChanged();
            }
        }

        public boolean containsApp(AppEntry check) {
            for (AppEntry entry : items) {
                if (entry.isSameApp(check))
                    return true;
            }

            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AppEntry getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            AppViewHolder holder;

            // New rows are inflated once and cache their child views in the tag. Recycled rows
            // reuse that holder instead of calling findViewById again.
            if (row == null) {
                row = inflater.inflate(layoutResId, null);

                holder = new AppViewHolder();
                holder.name = row.findViewById(R.id.app_name);
                holder.icon = row.findViewById(R.id.app_icon);
                holder.checkBox = row.findViewById(R.id.app_select);
                holder.handleButton = row.findViewById(R.id.handle);

                row.setTag(holder);
            } else {
                holder = (AppViewHolder) row.getTag();
            }
            holder.name.setText(items.get(position).label);
            holder.icon.setImageDrawable(items.get(position).icon);
            // This picker only selects one entry, so the row layout's checkbox and handle are
            // always hidden.
            holder.checkBox.setVisibility(View.GONE);
            holder.handleButton.setVisibility(View.GONE);

            return row;
        }
    }

    /**
     * Holds one launchable activity. The boolean passed to the constructor is not stored.
     */
    public class AppEntry {
        String label = null;
        String packageName = null;
        String activityName = null;

        Drawable icon = null;

        public AppEntry(String label, String packageName, String activityName, Drawable icon, boolean selected) {
            this.label = label;
            this.packageName = packageName;
            this.activityName = activityName;

            this.icon = icon;
        }

        public ComponentName getComponentName() {
            return new ComponentName(packageName, activityName);
        }

        /**
         * All three fields must be non-null, because equals is called on this entry's values.
         */
        public boolean isSameApp(AppEntry otherApp) {
            return label.equals(otherApp.label)
                    && packageName.equals(otherApp.packageName)
                    && activityName.equals(otherApp.activityName);
        }
    }

    /**
     * Caches the row's child views so that recycled rows skip the lookups.
     */
    public static class AppViewHolder {
        public TextView name;
        public ImageView icon;
        public CheckBox checkBox;
        public ImageButton handleButton;
    }
}
