/*
 * Lists the installed icon packs and lets the user pick one for the side panel. onCreate shows a
 * progress dialog and starts a worker thread whose run calls loadIconPacks. That builds a new
 * adapter with a built-in default entry, which has no component, followed by every activity that
 * answers the two theme intents, then posts to the handler. The handler attaches the adapter and
 * closes the dialog. The adapter keeps each row in four parallel lists indexed by position. A
 * row's radio button stores that pack's package in the shared IconTheme and stops the sidebar
 * service; the selected row's edit button opens the per-app icon picker.
 */
package eu.ralvavik.edgesenseplus.sidepanel;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.iconpack.IconTheme;
import eu.ralvavik.edgesenseplus.sidepanel.widget.IconPackItemView;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class iconPackPicker extends AppCompatActivity implements Runnable
{
    // A List View to hold the list of icon packs
    private ListView listView;
    // Progress dialog
    private ProgressDialog progressDialog;
    // Adapter for the icon packs
    protected IconPackAdapter adapter;
    
    /**
     * Set in onCreate before the worker starts, because loadIconPacks queries it at once.
     */
    private PackageManager packageManager;
    /**
     * Assigned on the worker in loadIconPacks. getView and selectIconPack read it, and they only
     * run after the handler has attached the adapter.
     */
    private IconTheme iconPackManager;
    
    // Run when loading is complete
    private Handler handler = new Handler() {
        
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
     * A null component stands for the built-in default and is stored as the empty package.
     * Notifying the adapter redraws every row, so the radio buttons and edit buttons follow the
     * new getThemePackage value.
     */
    private void selectIconPack(ComponentName component)
    {
        String pkg = "";
        if (component != null) {
            pkg = component.getPackageName();
        }
        
        iconPackManager.setThemePackage(pkg);
        iconPackManager.refresh();
        this.adapter.notifyDataSetChanged();
        // Stop the side panel service
        this.stopService(new Intent(iconPackPicker.this, sidebar.class));
    }
    
    private Intent[] getPackIntents()
    {
        // The MAIN action with this theme category is one way packs advertise themselves; the
        // second intent below is the other.
        final Intent standardIntent = new Intent("android.intent.action.MAIN");
        standardIntent.addCategory("com.anddoes.launcher.THEME");

        final Intent standardGoIntent = new Intent("org.adw.launcher.THEMES");
        
        // Order matters: packs are deduplicated by package, so a pack that answers both intents is
        // listed once, at its place in the first query's sort.
        return new Intent[]{
            standardGoIntent, standardIntent};
    }
    
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }
    
    /**
     * Runs on the worker thread. It replaces the adapter each time, so nothing is shown until the
     * handler attaches the new one.
     */
    public void loadIconPacks()
    {
        iconPackManager = IconTheme.getInstance(this);
        
        adapter = new IconPackAdapter(this);
        
        Resources resources = getResources();
        
        String defaultIconPackName = resources.getString(R.string.default_icon_pack);
        String defaultIconPackDesc = resources.getString(R.string.default_icon_pack_summary);
        // Add a label with no package
        adapter.addPack(defaultIconPackName, defaultIconPackDesc, null, getDrawable(R.drawable.htc_skin));
        
        for (Intent intent : this.getPackIntents()) {
            // Each query is sorted separately by display name, so packs are alphabetical within
            // each intent group but not across both groups.
            List<ResolveInfo> packs = packageManager.queryIntentActivities(intent, 0);
            
            // Sort by label
            Collections.sort(packs, new ResolveInfo.DisplayNameComparator(this.packageManager));
            
            for (int i = 0; i < packs.size(); i++) {
                ResolveInfo pack = packs.get(i);
                ComponentName component = new ComponentName(pack.activityInfo
                                                            .packageName,
                                                            pack.activityInfo.name);
                
                // Stays empty when the pack has no "theme_description" string or when its
                // resources cannot be loaded; any exception there is ignored.
                String description = "";
                try {
                    Resources res = packageManager.getResourcesForApplication(component.getPackageName());
                    int resId = res.getIdentifier("theme_description", "string", component.getPackageName());
                    // getIdentifier returns 0 when the pack has no such string.
                    if (resId != 0) {
                        description = res.getString(resId);
                    }
                    
                } catch (Exception e) {}
                
                adapter.addPack(pack.loadLabel(packageManager).toString(),
                                description,
                                component,
                                pack.loadIcon(packageManager));
            }
        }
        // Send a message to the handler
        handler.sendEmptyMessage(0);
    }
    
    /**
     * List view adapter
     */
    private class IconPackAdapter extends BaseAdapter
    {
        
        private LayoutInflater inflater;
        /**
         * Four lists kept in step by addPack, which appends to all four at once, so one position
         * refers to the same pack in each.
         */
        public ArrayList<String> labels = new ArrayList<String>();
        public ArrayList<ComponentName> components = new ArrayList<ComponentName>();
        public ArrayList<Spanned> summaries = new ArrayList<Spanned>();
        public ArrayList<Drawable> icons = new ArrayList<Drawable>();
        
        public IconPackAdapter(Context context)
        {
            super();
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Rejects a row if its package is already listed, and also if its label is already
         * present. For example, a second activity from the same package, or a pack labelled like
         * the default entry, is dropped. Null components skip the package check.
         */
        public void addPack(String label, String summary, ComponentName component, Drawable icon)
        {
            if (component != null) {
                for (ComponentName item : components) {
                    if (item != null && item.getPackageName().equals(component.getPackageName())) {
                        return;
                    }
                }
            }
            if (!this.labels.contains(label)) {
                this.labels.add(label);
                this.components.add(component);
                this.icons.add(icon);
                // The summary is parsed as HTML, so packs can use simple markup; an empty summary
                // gives empty text.
                this.summaries.add(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY));
                notifyDataSetChanged();
            }
        }
        
        @Override
        public int getCount()
        {
            return this.labels.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            // Returns only the label; callers need the parallel lists for the component, summary
            // and icon.
            return this.labels.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            IconPackItemView itemView = IconPackItemView.create(convertView, this.inflater);
            
            // label
            itemView.name.setText(this.labels.get(position));
            // summary
            itemView.description.setText(this.summaries.get(position));
            // icon view
            itemView.icon.setImageDrawable(this.icons.get(position));
            // radio button
            String packageName = this.components.get(position) == null ? "" : this.components.get(position).getPackageName();
            itemView.selectButton.setChecked(iconPackManager.getThemePackage().equals(packageName));
            // Keeps the radio button from taking focus inside the list row.
            itemView.selectButton.setFocusable(false);
            // Radio button click listener
            itemView.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Looks up the component by the captured position when the click happens.
                    selectIconPack(components.get(position));
                }
                
            });
            
            // advanced
            itemView.editButton.setVisibility(iconPackManager.getThemePackage().equals(packageName) ? View.VISIBLE : View.INVISIBLE);
            // The edit button is shown only on the selected row. INVISIBLE keeps its space, so
            // rows line up whether or not it is shown.
            itemView.editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) 
                {
                	Intent intent = new Intent(getBaseContext(), iconCustomizePicker.class);
                    // The intent is built with the base context, and NEW_TASK is added when the
                    // per-app picker is started.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    iconPackPicker.this.startActivity(intent);
                }
                
            });
            
            return itemView.rootView;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so that the layout is inflated with it.
        Helper.setTheme(this);
        super.onCreate(savedInstanceState);
        // Set the layout
        setContentView(R.layout.icon_pack_picker_list);
        
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // Must be called before setSupportActionBar so the toolbar's own title and colour are
        // used.
        toolbar.setTitle(R.string.normalapps);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        
        // Enable the back button on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        this.packageManager = getPackageManager();
        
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
        
        // Get the current app list view
        this.listView = findViewById(R.id.list);
        // Set the views cache and a few other attributes
        this.listView.setDrawingCacheEnabled(true);
        this.listView.setSmoothScrollbarEnabled(true);
        this.listView.setScrollingCacheEnabled(true);
        this.listView.setVerticalScrollBarEnabled(false);
        this.listView.setItemsCanFocus(false);
        
        // Initialize the progress dialog
        this.progressDialog = new ProgressDialog(this);
        // Set the dialog message
        this.progressDialog.setMessage(this.getResources().getString(R.string.wait_please));
        // Show the dialog
        this.progressDialog.show();
        
        // Create a new thread
        Thread thread = new Thread(this);
        // Start the thread
        thread.start();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_icon_theme,
                                  menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // There is no return after finish, so the home item also falls through to the
            // superclass handler.
            finish();
        }
        else
        if (id == R.id.action_add) {
            Intent goSearch = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the store search open as its own task.
            goSearch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Opens a store search for icon packs through the market scheme, if an app handles it.
            goSearch.setData(Uri.parse("market://search?q=icon pack&c=apps"));
            try {
                startActivity(goSearch);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    // Loads the icon packs in the background
    @Override
    public void run()
    {
        // Runs on the thread started in onCreate. loadIconPacks posts to the handler when it is
        // done.
        this.loadIconPacks();
    }
}
