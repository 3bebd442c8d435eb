/*
 * Lets the user replace the icon shown for each saved panel app with an icon from the current icon
 * pack. onCreate shows a progress dialog and starts a worker thread; run fetches the shared
 * IconTheme, and loadApps reloads its overrides, fills the list adapter from the saved panel apps
 * and gathers the pack icon names that resolve to a drawable. The handler then attaches the
 * adapter and dismisses the dialog. Tapping a row opens a grid of icons. Picking one stores its
 * name as the override for that app, saves, refreshes the row and stops the sidebar service.
 * Overrides are saved again on pause and destroy.
 */
package eu.ralvavik.edgesenseplus.sidepanel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.iconpack.IconTheme;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppAvailability;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerialized;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class iconCustomizePicker extends AppCompatActivity implements Runnable
{
    // A List View to hold the list of apps
    private ListView listView;
    // Progress dialog
    private ProgressDialog progressDialog;
    // Adapter for the panel apps
    protected AppListAdapter adapter;
    
    /**
     * Cached in onCreate; the item click listener uses it only to fetch an app's own launcher icon
     * for the first grid cell.
     */
    private PackageManager packageManager;
    
    /**
     * Assigned on the worker thread in run, so it is null until loading starts; persistIcons and
     * the grid adapter depend on it being set.
     */
    private IconTheme iconPackManager;
    /**
     * Filled by loadApps with the pack names that resolved to a drawable, then copied into every
     * icon grid dialog after the default cell.
     */
    private ArrayList<String> iconNames = new ArrayList<String>();
    
    /**
     * Starts true and is flipped by the view action. Together with darkMode it decides whether the
     * list and the dialog get the grey background or a transparent one.
     */
    private boolean gridMode = true;
    /**
     * Read once in onCreate from the "darkmode" preference, which defaults to false.
     */
    private boolean darkMode;
    
    // Run when loading is complete
    private Handler handler = new Handler() {
        
        // The handler is created while the activity is built on the main thread, so this runs
        // there after loadApps sends message 0. Only then is the filled adapter attached and the
        // progress dialog closed.
        @Override
        public void handleMessage(Message msg)
        {
            // Set the apps adapter
            listView.setAdapter(adapter);
            // Dismiss the progress dialog
            progressDialog.dismiss();
        }
    };
    
    /**
     * Saves the icon overrides on pause and destroy. It is skipped until the worker has set the
     * icon manager, because nothing can have been changed through the UI before then.
     */
    private void persistIcons()
    {
        // Pause can come before the worker has run; iconPackManager is still null at that point,
        // and saving then would throw.
        if (adapter == null || iconPackManager == null) {
            return;
        }
        
        this.iconPackManager.saveOverrides();
    }
    
    /**
     * Up navigation behaves the same as the back key.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }
    
    // Holds the app name, package name and icon
    public class AppEntry
    {
        
        /**
         * Compared by isSameApp together with packageName, so two entries with the same label from
         * one package count as one app.
         */
        String label = null;
        String packageName = null;
        ComponentName componentName;
        /**
         * Replaced after the user picks an icon, so the list row shows the new override once the
         * adapter is notified.
         */
        Drawable icon = null;
        
        public AppEntry(String label, ComponentName componentName,
                        Drawable icon, boolean selected)
        {
            super();
            this.label = label;
            // The package comes from the component, so the componentName argument must not be
            // null.
            this.packageName = componentName.getPackageName();
            this.componentName = componentName;
            this.icon = icon;
        }
        
        public boolean isSameApp(AppEntry item)
        {
            // The component class is not compared, so two activities of the same package that
            // share a label are treated as duplicates.
            return label.equals(item.label) && packageName.equals(item.packageName);
        }
        
        /**
         * Builds the key used in the overrides map. For
         * com.example.app/com.example.app.MainActivity, removing the package text from the class
         * name leaves ".MainActivity". Joined and with dots replaced, the key is
         * "com_example_app_mainactivity". For a class in another package, such as org.lib.Main,
         * nothing is removed, which gives "com_example_apporg_lib_main".
         */
        public String getIconKey()
        {
            final String classSuffix = componentName.getClassName().replace(componentName.getPackageName(), "");
            return (componentName.getPackageName() + classSuffix).replace(".", "_").toLowerCase(Locale.ROOT);
        }
    }
    
    /**
     * Load the panel apps and the available icon names
     */
    public void loadApps()
    {
        // Clear ArrayAdapter's own storage (entries is not emptied)
        adapter.clear();
        // Cleared before the refill so that loading again does not append duplicate names.
        iconNames.clear();
        
        // Reload the icon overrides
        iconPackManager.loadOverrides();
        // Get currently set apps from preferences
        List<AppItemSerialized> savedApps = new PanelSettings(this).getNormalApps();
        
        // Walks the saved panel apps in their stored order, and the rows appear in that order.
        for (AppItemSerialized item : savedApps) {
            // Only show apps that pass the availability check
            if (AppAvailability.isPackageInstalled(this, item.getAppPackage())) {
                PackageManager pm = getPackageManager();
                
                // getActivityInfo throws when the activity no longer exists. info then stays null,
                // and the app is left out of the list without an error.
                ActivityInfo info = null;
                try {
                    info = pm.getActivityInfo(item.getComponentName(),
                                              0);
                }
                catch (PackageManager.NameNotFoundException nfe) {
                }
                if (info != null) {
                    // Create the app entry
                    AppEntry entry = new AppEntry(info.loadLabel(pm)
                                              .toString(),
                                              item.getComponentName(),
                                              IconTheme.getInstance(this)
                                              .getIcon(info),
                                              true);
                    // Add it to the list view
                    adapter.addApp(entry);
                }
            }
        }
        
        // Collect the icon names that resolve to a drawable
        for (int x = 0; x < iconPackManager.getMappedNames().length; x += 1) {
            // Passing null as the default means only names the pack can resolve to a real drawable
            // are kept. The grid therefore never offers a name that has no image.
            if (iconPackManager.getIconOrDefault(this.iconPackManager.getMappedNames()[x], null) != null) {
                this.iconNames.add(this.iconPackManager.getMappedNames()[x]);
            }
        }
        
        // Send a message to the handler
        handler.sendEmptyMessage(0);
    }
    
    /**
     * List view adapter
     */
    private class AppListAdapter extends ArrayAdapter<AppEntry>
    {
        
        /**
         * Taken from the activity through the outer getSystemService rather than from the context
         * passed to the constructor.
         */
        private LayoutInflater inflater;
        // Holds the row layout resource id
        private int resourceID;
        
        /**
         * The adapter's real backing list. getCount, getItem and getView all read it, not
         * ArrayAdapter's own storage.
         */
        public ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
        
        public AppListAdapter(Context context, int textViewResourceId)
        {
            // The row layout id is passed up only to satisfy the constructor; getView inflates
            // resourceID itself.
            super(context, textViewResourceId);
            this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.resourceID = textViewResourceId;
        }
        
        public void addApp(AppEntry app)
        {
            // Duplicates according to isSameApp are dropped, so a panel app saved twice shows only
            // once.
            if (!this.containsApp(app)) {
                this.entries.add(app);
                notifyDataSetChanged();
            }
        }
        
        public boolean containsApp(AppEntry item)
        {
            // A linear scan, so adding n apps costs on the order of n squared comparisons.
            for (AppEntry app : entries) {
                if (app.isSameApp(item)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public int getCount()
        {
            return entries.size();
        }
        
        @Override
        public AppEntry getItem(int position)
        {
            return entries.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // Positions double as ids, which is consistent only while entries is not reordered.
            return position;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // Holds the view
            final AppViewHolder viewHolder;
            
            // A null view means there is no row to recycle. The row is inflated once and its child
            // views are cached in the tag, so recycled rows skip findViewById.
            if (view == null) {
                // Inflate the view
                view = inflater.inflate(resourceID, null);
                // Create a view holder
                viewHolder = new AppViewHolder();
                // Get the app label
                viewHolder.label = view.findViewById(R.id.app_name);
                // Get the icon view
                viewHolder.icon = view.findViewById(R.id.app_icon);
                // Store the view holder with the view
                view.setTag(viewHolder);
            } else {
                viewHolder = (AppViewHolder)view.getTag();
            }
            
            // Set the label text for this item
            viewHolder.label.setText(entries.get(position).label);
            
            // Set the icon for this item
            viewHolder.icon.setImageDrawable(entries.get(position).icon);
            
            return view;
        }
    }
    
    /**
     * Caches a row's label and icon views; it is stored as the row's tag.
     */
    public static class AppViewHolder
    {
        public TextView label;
        public ImageView icon;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        Helper.setTheme(this);
        super.onCreate(savedInstanceState);
        // Set the layout
        setContentView(R.layout.app_picker_list);
        
        SharedPreferences prefs = Helper.getSharedPreferences(getBaseContext());
        // Read before the item click listener is set, because that listener reads darkMode to
        // colour the dialog.
        this.darkMode = prefs.getBoolean("darkmode",
                                         false);
        
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_icon_pack);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        
        // Enable the back button on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Together with the two lines above, this shows the home button that onOptionsItemSelected
        // handles as android.R.id.home.
        getSupportActionBar().setHomeButtonEnabled(true);
        // Get the drawable
        Drawable drawable = this.getResources()
            .getDrawable(R.drawable.abc_ic_ab_back_material,
                         null);
        // Tint the back arrow white
        drawable.setColorFilter(getBaseContext()
                                .getColor(R.color.white),
                                PorterDuff.Mode.SRC_ATOP);
        // Set the icon
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        
        // Must be set before any row can be tapped, because the click listener reads it for the
        // default icon.
        this.packageManager = getPackageManager();
        
        // Get the current app list view
        this.listView = findViewById(R.id.list);
        // Set the views cache and a few other attributes
        this.listView.setDrawingCacheEnabled(true);
        this.listView.setSmoothScrollbarEnabled(true);
        this.listView.setScrollingCacheEnabled(true);
        this.listView.setVerticalScrollBarEnabled(false);
        // Rows contain no focusable children that take clicks, so taps go to the list's item click
        // listener.
        this.listView.setItemsCanFocus(false);
        
        // On item click listener
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // Final so that the grid's click listener, which runs later, still refers to the
                // tapped app.
                final AppEntry entry = adapter.getItem(position);
                
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_icongrid, null);
                // Grey when gridMode equals darkMode, otherwise transparent. With the defaults,
                // gridMode true and darkMode false, the dialog is transparent; after one toggle it
                // turns grey.
                dialogView.setBackgroundColor((iconCustomizePicker.this.gridMode == iconCustomizePicker.this.darkMode)? 0xFFAFAFAF:Color.TRANSPARENT);
                final AlertDialog dialog = new AlertDialog.Builder(
                    iconCustomizePicker.this)
                    .setTitle(R.string.select_icon)
                    .setView(dialogView).create();
                final GridView iconGrid = dialogView.findViewById(R.id.icons_grid);
                // A new grid adapter for each dialog, so no previous selection state carries over
                // between apps.
                final IconGridAdapter gridAdapter = new IconGridAdapter();
                
                // Add the default icon as first
                try {
                    // The empty name marks the app's own icon and is always tried first. Choosing
                    // it stores "" as the override. If the lookup throws, this cell is left out
                    // and the grid starts with the pack icons.
                    gridAdapter.addIcon("", iconCustomizePicker.this.packageManager
                                    .getApplicationIcon(entry.packageName));
                }
                catch (Exception e) {}
                
                // Add the rest of icons
                for (String item : iconCustomizePicker.this.iconNames) {
                    // A null drawable tells the grid adapter to resolve the icon from the pack
                    // when the cell is drawn.
                    gridAdapter.addIcon(item, null);
                }
                
                iconGrid.setAdapter(gridAdapter);
                // The position in the grid selects an IconEntry whose name becomes the override
                // for this app's key.
                iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id)
                    {
                        dialog.dismiss();
                        iconCustomizePicker.this.iconPackManager.getOverrides()
                            .put(entry.getIconKey(),
                                 gridAdapter.getItem(position).iconName);
                        // Saved at once instead of waiting for onPause, and before the icon is
                        // resolved again, so the next lookup sees the new override.
                        iconCustomizePicker.this.iconPackManager.saveOverrides();
                        // The icon is resolved again through the manager so the row shows what the
                        // override now yields.
                        entry.icon = iconCustomizePicker.this.iconPackManager.getIcon(entry.componentName);
                        iconCustomizePicker.this.adapter.notifyDataSetChanged();
                        // Stop the side panel service
                        stopService(new Intent(iconCustomizePicker.this, sidebar.class));
                    }
                });
                
                // The dialog is only shown after the adapter and the click handler are both set.
                dialog.show();
            }
        });
        
        // Initialize the progress dialog
        this.progressDialog = new ProgressDialog(this);
        // Set the dialog message
        this.progressDialog.setMessage(this.getResources().getString(R.string.wait_please));
        // Show the dialog
        this.progressDialog.show();
        
        // Create a new apps adapter
        this.adapter = new AppListAdapter(this.getBaseContext(), R.layout.icon_cusotmize_picker_list_item);
        
        // Create a new thread
        Thread thread = new Thread(this);
        // Start the thread
        thread.start();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_view_mode,
                                  menu);
        return true;
    }
    
    @Override
    protected void onDestroy()
    {
        // Saves before the superclass tears the activity down. persistIcons returns early if
        // loading never began.
        this.persistIcons();
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // There is no return after finish here, so the home item also falls through to the
            // superclass handler.
            finish();
        }
        else
        if (id == R.id.action_view) {
            // The background is computed from the mode before the toggle. This is the opposite
            // colour choice from the one used for the dialog in the item click listener.
            this.listView.setBackgroundColor(this.gridMode == this.darkMode ? Color.TRANSPARENT : 0xFFAFAFAF);
            this.gridMode = !this.gridMode;
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause()
    {
        // onPause runs every time the user leaves, so overrides are saved even if onDestroy is
        // never reached.
        this.persistIcons();
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    // Loads the apps in the background
    @Override
    public void run()
    {
        // Get the icon theme manager
        this.iconPackManager = IconTheme.getInstance(this);
        this.loadApps();
    }
    
    /**
     * One grid cell: a pack icon name, or "" for the app's own icon, plus a drawable that is null
     * when the icon should be resolved from the pack.
     */
    private class IconEntry
    {
        public String iconName;
        public Drawable icon;
        
        public IconEntry(String iconName, Drawable drawable)
        {
            super();
            this.iconName = iconName;
            this.icon = drawable;
        }
    }
    
    private class IconGridAdapter extends BaseAdapter
    {
        
        public ArrayList<IconEntry> icons = new ArrayList<IconEntry>();
        
        /**
         * Entries with the same name are dropped, and the first one is kept. A null name skips the
         * check and is always added.
         */
        public void addIcon(String iconName, Drawable drawable)
        {
            if (iconName != null) {
                for (IconEntry item : icons) {
                    if (item.iconName.equals(iconName)) {
                        return;
                    }
                }
            }
            icons.add(new IconEntry(iconName, drawable));
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount()
        {
            return icons.size();
        }
        
        @Override
        public IconEntry getItem(int position)
        {
            return icons.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            IconViewHolder viewHolder;
            // Inflates a cell only when there is none to recycle, and caches its ImageView in the
            // tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.griditem_icon, null);
                viewHolder = new IconViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.list_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (IconViewHolder)convertView.getTag();
            }
            
            // Load the icon from the icon pack when no drawable was given
            if (this.icons.get(position).icon == null) {
                Drawable drawable = iconCustomizePicker.this.iconPackManager.getIconOrDefault(this.icons.get(position).iconName,
                                                                                   null);
                if (drawable == null) {
                    // When the pack cannot resolve the name, the view is returned without a new
                    // image, so a recycled cell keeps the drawable it last showed.
                    return convertView;
                }
                viewHolder.icon.setImageDrawable(drawable);
            } else {
                viewHolder.icon.setImageDrawable(this.icons.get(position).icon);
            }
            return convertView;
        }
        
    }
    
    /**
     * Caches a grid cell's ImageView; it is stored as the cell's tag.
     */
    public static class IconViewHolder
    {
        public ImageView icon;
    }
}
