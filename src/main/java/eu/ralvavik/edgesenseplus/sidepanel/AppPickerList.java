/*
 * Lets the user pick which apps the side panel shows as normal apps, and saves that choice.
 * onCreate shows a progress dialog and starts a background thread that runs loadApps. loadApps
 * builds the item list from the saved apps first, then adds every other launcher activity. The
 * handler then binds the list to a drag-enabled adapter on the main thread and dismisses the
 * dialog. A search box filters the adapter by label when a query is submitted. On pause and on
 * destroy, the checked entries are serialized and written back through PanelSettings, which
 * persists them.
 */
package eu.ralvavik.edgesenseplus.sidepanel;

import android.support.v4.util.Pair;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.model.AppEntry;
import eu.ralvavik.edgesenseplus.sidepanel.iconpack.IconTheme;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppAvailability;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerialized;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerializer;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class AppPickerList extends AppCompatActivity implements Runnable {

    /**
     * Stays null until the handler binds the loaded list. saveAppList and the search listener both
     * check for null, so neither runs against a list that is not loaded yet.
     */
    protected AppPickerAdapter adapter;
    private ProgressDialog progressDialog;
    private PanelSettings settings;
    private SearchView searchView = null;
    private DragListView listView;
    private SearchView.OnQueryTextListener queryListener;
    /**
     * Written by loadApps on the background thread. The handler reads it only after that thread
     * has sent its message, so the list is complete when it is bound.
     */
    private ArrayList<Pair<Long, AppEntry>> items;

    /**
     * Created by a field initializer while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views. The message content is ignored; any message
     * means loading has finished.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adapter = new AppPickerAdapter(items, R.layout.app_picker_list_item, R.id.handle, false);
            listView.setAdapter(adapter, true);
            progressDialog.dismiss();
        }
    };

    /**
     * Returns early when loading has not finished, so leaving the screen before the list appears
     * keeps the stored selection unchanged. Otherwise the checked entries are serialized and
     * passed to loadNormalApps with persistent true, which updates the settings object and also
     * writes the preference. A serialize failure is only printed.
     */
    private void saveAppList() {

        if (adapter == null) {
            return;
        }

        ArrayList<AppItemSerialized> serializedItems = adapter.getSelectedApps();
        try {
            String serialized = AppItemSerializer.serialize(serializedItems);
            settings.loadNormalApps(serialized, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void setupListView() {
        listView = findViewById(R.id.list);
        listView.setDrawingCacheEnabled(true);
        listView.setVerticalScrollBarEnabled(false);
        // The scroll bar is moved from the wrapper view to its inner RecyclerView, which is the
        // view that scrolls.
        listView.getRecyclerView().setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // Items move only vertically, which matches the single-column linear layout.
        listView.setCanDragHorizontally(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Builds items with ids counting up from 1 across both passes. Saved apps come first, in their
     * stored order and checked, but only if the package is installed and its activity still
     * resolves. Then every launcher activity, sorted by display name, is appended unchecked,
     * skipping packages already added. Example: three saved apps get ids 1 to 3, and the first
     * launcher app after them gets id 4.
     */
    public void loadApps() {
        items = new ArrayList<>();

        // Matches by package, so a saved package with a second launcher activity is not offered
        // again.
        ArrayList<String> alreadyAdded = new ArrayList<>();
        PanelSettings panelSettings = new PanelSettings(this);
        int index = 1;
        for (AppItemSerialized app : panelSettings.getNormalApps()) {
            if (AppAvailability.isPackageInstalled(this, app.getAppPackage())) {
                PackageManager packageManager = getPackageManager();
                ActivityInfo activity = null;

                // If the component no longer exists, activity stays null and the saved entry is
                // dropped without using up an id.
                try {
                    activity = packageManager.getActivityInfo(app.getComponentName(), 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                }

                if (activity != null) {

                    AppEntry appEntry = new AppEntry(activity.loadLabel(packageManager).toString(), app.getComponentName(),
                            IconTheme.getInstance(this).getIcon(activity), true);
                    items.add(new Pair<>((long) index, appEntry));
                    alreadyAdded.add(appEntry.packageName);
                    index++;
                }
            }

        }

        final PackageManager packageManager = getPackageManager();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<ResolveInfo> resolveInfos = new ArrayList<>(packageManager.queryIntentActivities(intent, 0));
        Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));

        for (ResolveInfo info : resolveInfos) {

            if (alreadyAdded.contains(info.activityInfo.packageName)) {
                continue;
            }

            CharSequence label = info.loadLabel(packageManager);
            AppEntry appEntry = new AppEntry(label.toString(),
                    info.activityInfo.packageName, info.activityInfo.name,
                    IconTheme.getInstance(this).getIcon(info.activityInfo), false);
            items.add(new Pair<>((long) index, appEntry));
            index++;
        }

        // Hands control to the main thread, where the list is bound and the dialog dismissed.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // configuration changes are not handled here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the activity's views are inflated with it.
        Helper.setTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pickerlist_reordable);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.normalapps);
        toolbar.setTitleTextColor(Color.WHITE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        // The default back arrow is tinted white to match the white toolbar title.
        Drawable upArrow = this.getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null);
        int iconColor = this.getBaseContext().getColor(R.color.white);
        upArrow.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        setupListView();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait_please));
        // The dialog stays open until the handler dismisses it after loading.
        progressDialog.show();

        // Created before the loader thread starts, so saveAppList always has a settings object
        // once the adapter exists.
        settings = new PanelSettings(this);

        new Thread(this).start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                ImageView searchIcon = searchView.findViewById(R.id.search_button);
                searchIcon.setColorFilter(getResources().getColor(R.color.white, null), PorterDuff.Mode.SRC_ATOP);

                EditText txtSearch = searchView.findViewById(R.id.search_src_text);
                txtSearch.setTextColor(getResources().getColor(R.color.white, null));
                txtSearch.setHintTextColor(getResources().getColor(R.color.white, null));
            }
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Filtering happens only when a query is submitted; text changes are consumed without
            // filtering.
            queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // There is nothing to filter until loading has finished.
                    if (adapter != null) adapter.getFilter().filter(s);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return true;
                }

            };
            searchView.setOnQueryTextListener(queryListener);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // A second save on destroy. saveAppList can run repeatedly because it always writes the
        // full current selection.
        saveAppList();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else if (item.getItemId() == R.id.action_search) {
            // Returning false leaves the search item unconsumed, so its action view handles it.
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saving on pause keeps the selection when the activity is left without being destroyed.
        saveAppList();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs on the thread started in onCreate. loadApps must not touch views here; it hands back to
     * the main thread through the handler.
     */
    @Override
    public void run() {
        loadApps();
    }

    /**
     * Shows the loaded entries, each with a grab handle for reordering and a checkbox for
     * selection. allItems keeps the full list while the filter swaps the list that is shown.
     */
    class AppPickerAdapter extends DragItemAdapter<Pair<Long, AppEntry>, AppPickerAdapter.AppItemViewHolder>
            implements Filterable {

        public ArrayList<Pair<Long, AppEntry>> allItems = new ArrayList<Pair<Long, AppEntry>>();
        private int layoutId;
        private int grabHandleId;
        private boolean dragOnLongPress;

        AppPickerAdapter(ArrayList<Pair<Long, AppEntry>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            this.layoutId = layoutId;
            this.grabHandleId = grabHandleId;
            this.dragOnLongPress = dragOnLongPress;
            setItemList(list);
            // allItems keeps the list passed in. Filtering always starts from it, and
            // getSelectedApps reads it.
            allItems = list;
        }

        /**
         * Reads the full list, so checked apps that a filter hides are returned and saved too.
         */
        public ArrayList<AppItemSerialized> getSelectedApps() {
            ArrayList<AppItemSerialized> res = new ArrayList<>();
            for (Pair<Long, AppEntry> item : allItems) {
                if (item.second.enabled) {
                    res.add(item.second.toSerialized());
                }
            }
            return res;
        }

        @Override
        public void onBindViewHolder(final AppItemViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final AppEntry entry = mItemList.get(position).second;
            holder.nameView.setText(entry.label);
            holder.itemView.setTag(mItemList.get(position));
            holder.iconView.setImageDrawable(entry.icon);
            // The old listener is removed first. A recycled holder still carries the listener of
            // its previous entry, and setChecked would otherwise flip that entry.
            holder.selectBox.setOnCheckedChangeListener(null);
            holder.selectBox.setChecked(entry.enabled);
            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This entry object is the same one held in allItems, so a change made while
                    // the list is filtered is saved too.
                    entry.enabled = !entry.enabled;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<Pair<Long, AppEntry>> tmp = allItems;

                    if (charSequence == null || charSequence.length() == 0) {
                        filterResults.values = tmp;
                        filterResults.count = tmp.size();
                    } else {
                        ArrayList<Pair<Long, AppEntry>> arr = new ArrayList<Pair<Long, AppEntry>>();
                        long index = 1;
                        for (Pair<Long, AppEntry> s : tmp) {
                            if (s.second.label.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                                arr.add(new Pair<>(index, s.second));
                                index++;
                            }
                        }
                        filterResults.values = arr;
                        filterResults.count = arr.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With zero matches, the list already shown stays in place; only a non-empty
                    // result replaces it.
                    if (results.count != 0) {
                        setItemList((ArrayList<Pair<Long, AppEntry>>) results.values);
                    }
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Ids come from the pair's first value, so they are unique within the shown list: loadApps
         * numbers the full list, and the filter renumbers its subset.
         */
        @Override
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
        }

        @Override
        public AppItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new AppItemViewHolder(v);
        }

        class AppItemViewHolder extends DragItemAdapter.ViewHolder {
            public TextView nameView;
            public ImageView iconView;
            public CheckBox selectBox;

            /**
             * Passes the grab handle id and the long-press flag to the drag library. The three
             * views looked up here are filled in onBindViewHolder.
             */
            AppItemViewHolder(final View itemView) {
                super(itemView, grabHandleId, dragOnLongPress);
                nameView = itemView.findViewById(R.id.app_name);
                iconView = itemView.findViewById(R.id.app_icon);
                selectBox = itemView.findViewById(R.id.app_select);
            }
        }
    }

}
