/*
 * A singleton that themes app icons from an installed icon pack whose package name is kept in
 * shared preferences. refresh reads that preference and, when it changes, clears state, loads
 * per-pack overrides from a properties file in the app's files dir, and uses IconPackParser to
 * fill the component-to-drawable map and decode back, front and mask bitmaps from the pack's
 * resources. getIcon builds a key from a component, and loadDrawable resolves it through
 * overrides, the appfilter map, substring matches and a static alias table. When nothing resolves,
 * the system icon is composited by applyTheme over a random back image, masked, with an optional
 * random front image.
 */
package eu.ralvavik.edgesenseplus.sidepanel.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import eu.ralvavik.edgesenseplus.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

public final class IconTheme {

    // aliases table
    private final static AliasTable aliases = new AliasTable();

    static {
        // Keys and values use the same form getIcon(ComponentName) builds: package plus class,
        // dots turned to underscores, lowercased. One key may be added several times, and each
        // call adds another candidate drawable.
        aliases.addMapping("com_htc_calendar_calendaractivitymain", "com_android_calendar_launchactivity");

        // dialer
        aliases.addMapping("com_android_htccontacts_dialertabactivity", "com_android_contacts_dialtactsactivity");

        // contacts
        aliases.addMapping("com_android_htccontacts_browselayercarouselactivity", "com_android_contacts_dialtactscontactsentryactivity");

        aliases.addMapping("com_htc_album_albummain_activitymaindroplist", "com_cooliris_media_gallery");

        aliases.addMapping("com_htc_android_mail_multipleactivitiesmain", "com_android_email_activity_welcome");

        aliases.addMapping("com_htc_music_browserlayer_musicbrowsertabactivity", "com_google_android_apps_listen_homeactivity");
        // A second candidate for the same key; getMappedDrawables returns both in insertion order,
        // and loadDrawable keeps the longest match across all of them.
        aliases.addMapping("com_htc_music_browserlayer_musicbrowsertabactivity", "com_android_music_musicbrowseractivity");
        aliases.addMapping("com_htc_pdfviewer_actpdfreader", "com_adobe_reader_adobereader");

        aliases.addMapping("com_htc_automotive_carousel_mainactivity", "com_android_cardock_cardockactivity");

        aliases.addMapping("com_htc_android_worldclock_worldclocktabcontrol", "com_android_deskclock_deskclock");

        aliases.addMapping("com_htc_automotive_carousel_mainactivity", "com_android_cardock_cardockactivity");

        // Weather
        aliases.addMapping("com_htc_weather_weatheractivity", "com_miui_weather_activityweathercycle");
        aliases.addMapping("com_htc_weather_weatheractivity", "com_aws_android_typhoon");

        aliases.addMapping("com_htc_soundrecorder_soundrecorderbg", "com_android_soundrecorder_soundrecorder");

        aliases.addMapping("com_quoord_tapatalkxdapre_activity_forum_forumnavigationactivity", "com_quoord_tapatalkxda_activity_forumnavigationactivity");
        // The key keeps "$" because getIcon only replaces dots, so nested class names appear as
        // written.
        aliases.addMapping("com_google_android_youtube_app_honeycomb_shell$homeactivity", "com_google_android_youtube_homeactivity");

        aliases.addMapping("com_melodis_midomimusicidentifier_freemiumcom_soundhound_android_appcommon_activity_soundhound", "com_melodis_midomimusicidentifier_view_soundhound");

    }

    /**
     * The instance of the IconTheme.
     */
    private static IconTheme instance = null;

    /**
     * Held for the life of the singleton; only the context from the first getInstance call is ever
     * stored.
     */
    private Context context;
    private PackageManager packageManager;
    /**
     * Starts as "" rather than null so refresh can call equals on it. Setting a package equal to
     * this one skips reloading; choosing no pack clears it.
     */
    private String lastThemePackage = "";
    private String themePackage;
    /**
     * Maps a key built as in getIcon to a drawable name in the pack; an empty value makes
     * loadDrawable return null so the system icon is themed instead. Loaded from and saved to
     * getOverridesPath.
     */
    private Properties overrides = new Properties();
    private Bitmap maskBitmap;
    /**
     * Candidates for the layer behind the icon; applyTheme picks one at random on each call and
     * does no theming at all when this is empty.
     */
    private List<Bitmap> backBitmaps = new ArrayList<>();
    private List<Bitmap> frontBitmaps = new ArrayList<>();
    /**
     * Fraction of the canvas that the original icon fills in applyTheme; 0.8 on a 100 px icon
     * gives an 80 px icon inset by 10 px.
     */
    private float scale = 1;
    private Map<String, String> drawableMap = new HashMap<>();
    private Random random = new Random();
    /**
     * Cached by getThemeResources; reset sets it back to null so the next lookup fetches the
     * resources of the current pack.
     */
    private Resources themeResources = null;
    /**
     * The distinct drawable names from drawableMap in first-seen order, used for substring
     * matching in loadDrawable.
     */
    private String[] mappedNames;

    private IconTheme(Context appContext) {
        context = appContext;
        packageManager = context.getPackageManager();
        // Loads the saved pack right away, so the instance returned by getInstance is already
        // themed.
        refresh();
    }

    /**
     * Gets the instance of the IconTheme.
     *
     * @param appContext The application context.
     * @return The IconTheme.
     */
    public static IconTheme getInstance(Context appContext) {
        if (instance == null) {
            // Later calls ignore their argument and return this first instance.
            instance = new IconTheme(appContext);
        }

        return instance;
    }

    private Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap, so drawing into the result would change the
            // drawable too.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        // Drawables with no intrinsic size report -1; they are drawn at 1x1 instead so
        // createBitmap does not fail on a zero or negative size.
        intrinsicWidth = intrinsicWidth > 0 ? intrinsicWidth : 1;
        int intrinsicHeight = drawable.getIntrinsicHeight();
        intrinsicHeight = intrinsicHeight > 0 ? intrinsicHeight : 1;
        bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private Drawable getSystemIcon(ComponentName componentName) {
        Drawable drawable = null;
        try {
            drawable = packageManager.getActivityIcon(componentName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (drawable == null) {
            // Falls back to the package icon when the activity is unknown. If that also fails, the
            // result is null and applyTheme passes it on.
            try {
                drawable = packageManager.getApplicationIcon(componentName.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return drawable;
    }

    private boolean loadIconPack() {
        try {
            AssetManager themeAssets = getThemeResources().getAssets();

            IconPackParser parser = null;

            // Assets are checked first, so a pack with appfilter.xml in both places uses the asset
            // copy.
            if (Arrays.asList(themeAssets.list("")).contains("appfilter.xml")) {
                InputStream appfilterstream = themeAssets.open("appfilter.xml");
                parser = new IconPackParser(appfilterstream);
            } else { //Let's try resources!
                int appFilterId = getResourceId("appfilter", "xml");
                if (appFilterId != 0) {
                    parser = new IconPackParser(getThemeResources(), appFilterId);
                } else {
                    Log.e("icon_theming", "Icon pack not found in resources!");
                }
            }

            if (parser == null || !parser.isParsed()) {
                Log.e("icon_theming", "Failed to load market icons");
                return false;
            }

            drawableMap = parser.getDrawableMap();
            // Duplicates are removed in order; e.g. values "clock", "clock", "mail" become
            // ["clock", "mail"].
            mappedNames = drawableMap.values().toArray(new String[drawableMap.size()]);
            Set<String> distinctNames = new LinkedHashSet<>(Arrays.asList(mappedNames));
            mappedNames = distinctNames.toArray(new String[distinctNames.size()]);

            Bitmap tempBitmap;

            // Names that do not resolve or decode are skipped without a message, so backBitmaps
            // may hold fewer images than the XML lists, or none, which turns theming off in
            // applyTheme.
            for (String backName : parser.getBackNames()) {
                int resourceId = getResourceId(backName, "drawable");
                if (resourceId != 0) {
                    try {
                        tempBitmap = BitmapFactory.decodeResource(getThemeResources(), resourceId);
                        if (tempBitmap != null) backBitmaps.add(tempBitmap);
                    } catch (Exception e) {
                    }
                }
            }

            for (String uponName : parser.getUponNames()) {
                int resourceId = getResourceId(uponName, "drawable");
                if (resourceId != 0) {
                    try {
                        tempBitmap = BitmapFactory.decodeResource(getThemeResources(), resourceId);
                        if (tempBitmap != null) frontBitmaps.add(tempBitmap);
                    } catch (Exception e) {
                    }
                }
            }

            scale = parser.getScale();

            // A mask name that does not resolve or decode leaves maskBitmap at the null set by
            // reset.
            if (!parser.hasMask()) {
                maskBitmap = null;
            } else {
                // mask
                int resourceId = getResourceId(parser.getMaskName(), "drawable");
                if (resourceId != 0) {
                    try {
                        maskBitmap = BitmapFactory.decodeResource(getThemeResources(), resourceId);
                    } catch (Exception ignored) {
                    }
                }
            }

            // Reports success even when no bitmaps were decoded; only a missing or unparsed
            // appfilter, or an exception, returns false.
            return true;
        } catch (Exception e) {
            Log.e("icon_theming", "Failed to load market icons");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clears everything loaded from a pack but leaves themePackage and lastThemePackage alone;
     * refresh sets those.
     */
    private void reset() {
        maskBitmap = null;
        themeResources = null;

        backBitmaps.clear();
        frontBitmaps.clear();

        drawableMap.clear();
        overrides.clear();

        mappedNames = new String[]{};
    }

    public Drawable getIcon(ComponentName componentName) {
        // Removes the package name from the class so a fully qualified class is not doubled;
        // package "com.a" with class "com.a.Main" gives "com.a" + ".Main", then "com_a_main".
        // replace removes every occurrence of the package string, not only the leading one.
        String className = componentName.getClassName().replace(componentName.getPackageName(), "");
        String key = (componentName.getPackageName() + className).replace(".", "_").toLowerCase(Locale.ROOT);
        Drawable icon = loadDrawable(key);
        // A drawable from the pack wins; only when none is found is the system icon fetched and
        // run through applyTheme.
        if (icon == null)
            icon = applyTheme(getSystemIcon(componentName));
        return icon;
    }

    public Drawable getIcon(ActivityInfo activityInfo) {
        return getIcon(activityInfo.packageName, activityInfo.name);
    }

    public Drawable getIcon(ApplicationInfo applicationInfo) {
        // className names the app's Application class, if any, never an activity.
        return applyTheme(packageManager.getApplicationIcon(applicationInfo));
    }

    public Drawable applyTheme(Drawable drawable) {

        // Without back images the icon is returned as given, even when a mask or front image was
        // loaded.
        if (!hasBackIcons() || drawable == null) {
            return drawable;
        }

        Bitmap original = toBitmap(drawable);
        int width = original.getWidth();
        int height = original.getHeight();

        int randomback = random.nextInt(backBitmaps.size());
        // Each layer is scaled to the icon's own size, so the output has the same dimensions as
        // the input.
        Bitmap back = Bitmap.createScaledBitmap(backBitmaps.get(randomback), width, height, false);
        if (back == null) return drawable;

        //Get a random front image.
        Bitmap front = null;
        if (hasFrontIcons()) {
            int randomfront = random.nextInt(frontBitmaps.size());
            front = Bitmap.createScaledBitmap(frontBitmaps.get(randomfront), width, height, false);
        }

        Bitmap result;
        Canvas canvas;

        // create a mutable bitmap that holds the scaled, masked icon
        Bitmap scaledBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        // fill the background of the mutable bitmap we created
        result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(result);
        canvas.drawBitmap(back, 0, 0, null);

        // create an actual scaled bitmap to work with
        int scaledWidth = (int) (width * scale);
        int scaledHeight = (int) (height * scale);
        Bitmap originalScaledBitmap = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, false);
        int x = ((width - scaledWidth) / 2);
        int y = ((height - scaledHeight) / 2);

        // draw the scaled icon centered at the original size
        canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(originalScaledBitmap, x, y, null);

        // cut out the drawable from the bitmap if there's a mask
        canvas = new Canvas(scaledBitmap);
        if (hasMask()) {
            Bitmap scaledMask = Bitmap.createScaledBitmap(maskBitmap, width,
                    height, false);

            Paint maskPaint = new Paint();
            maskPaint.setFilterBitmap(false);
            // DST_OUT removes icon pixels where the mask is opaque and keeps them where it is
            // transparent.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(scaledMask, 0, 0, maskPaint);
            maskPaint.setXfermode(null);
        }

        // draw the icon over the background
        canvas = new Canvas(result);
        // Layers end up in the order back image, masked icon, then front image.
        canvas.drawBitmap(scaledBitmap, new Matrix(), null);

        if (front != null) {
            canvas.drawBitmap(front, new Matrix(), null);
        }

        return new BitmapDrawable(context.getResources(), result);
    }

    /**
     * Any failure, including theme resources that could not be loaded, returns the given default.
     */
    public Drawable getIconOrDefault(String drawableName, Drawable defaultDrawable) {
        try {
            int resId = getResourceId(drawableName, "drawable");
            if (resId != 0) {
                return getThemeResources().getDrawable(resId, null);
            }
        } catch (Exception ignored) {
        }
        return defaultDrawable;
    }

    public Drawable getIcon(String packageName, String activityName) {
        return getIcon(new ComponentName(packageName, activityName));
    }

    public Properties getOverrides() {
        return overrides;
    }

    public void setThemePackage(String packageName) {
        // Saves the choice at once but loads nothing; refresh has to run before icons come from
        // the new pack.
        Helper.getSharedPreferences(context).edit().putString("theme_package", packageName).apply();
        themePackage = packageName;
    }

    int getResourceId(String name, String type) {
        // Uses the cached resources, which can still belong to the previous pack until reset
        // clears them.
        return getThemeResources().getIdentifier(name, type, themePackage);
    }

    public Drawable loadDrawable(String name) {
        // An empty package means no pack is selected, so every icon falls back to the themed
        // system icon.
        if (themePackage.equals("")) {
            return null;
        }

        Drawable drawable = null;
        try {

            String loadName = "";

            // there's an override so we force that icon
            if (overrides.containsKey(name)) {
                loadName = (String) overrides.get(name);

                // An override set to an empty string stops the lookup here, so no pack drawable is
                // used for this key.
                if (loadName.equals("")) {
                    return null;
                }
            }

            // Turns the key back into dotted form to match drawableMap keys, e.g. "com_a_main"
            // becomes "com.a.main"; underscores that were in the real name become dots as well.
            String componentName = name.replace("_", ".").toLowerCase(Locale.getDefault());
            if (loadName.equals("") && drawableMap.containsKey(componentName)) {
                loadName = drawableMap.get(componentName);
            }

            if (loadName.equals("")) {
                // Keeps the longest mapped name that occurs inside the key and contains an
                // underscore; for key "com_a_clock_main" and names ["clock", "a_clock"] it picks
                // "a_clock", while "clock" alone is never chosen.
                for (String mappedName : mappedNames) {
                    if (name.contains(mappedName)) {
                        if (loadName.length() < mappedName.length() && mappedName.contains("_")) {
                            loadName = mappedName;
                        }
                    }
                }
            }

            // try the alias table
            if (loadName.equals("") && (aliases.hasComponent(name))) {
                // Every alias candidate is tried in order, and a longer match from a later
                // candidate replaces an earlier one.
                ArrayList<String> mappedDrawableNames = aliases.getMappedDrawables(name);

                for (int i = 0; i < mappedDrawableNames.size(); ++i) {
                    String mappedDrawable = mappedDrawableNames.get(i);

                    // first we check to see if the drawable exists in the icon pack
                    for (String mappedName : mappedNames) {
                        if (mappedDrawable.contains(mappedName)) {
                            if (loadName.length() < mappedName.length() && mappedName.contains("_")) {
                                loadName = mappedName;
                            }
                        }
                    }

                    // and we also check it using the appfilter.xml

                    mappedDrawable = mappedDrawable.replace("_", ".").toLowerCase(Locale.getDefault());

                    for (String componentKey : drawableMap.keySet()) {
                        String componentDrawable = drawableMap.get(componentKey);
                        if (mappedDrawable.contains(componentKey)) {
                            // Matches only components that contain a dot, because the alias was
                            // converted to dotted form first.
                            if (loadName.length() < componentDrawable.length() && componentKey.contains(".")) {
                                loadName = componentDrawable;
                            }
                        }
                    }
                }
            }

            if (loadName.equals("")) {
                // Last resort: the key itself is used as the drawable name, so a pack can ship a
                // drawable named exactly like the key.
                loadName = name;
            }

            // get the icon and load it
            int resourceId = getResourceId(loadName, "drawable");
            if (resourceId != 0) {
                drawable = getThemeResources().getDrawable(resourceId, null);
            }

        } catch (Exception e) {
            Log.e("icon_theming", "Err getting icon for: " + name + " from " + themePackage);
        }

        return drawable;
    }

    public String getOverridesPath() {
        // One file per pack, e.g. files dir + "/com.pack.prop", so overrides from different packs
        // never mix.
        return context.getFilesDir().getAbsolutePath() + "/" + themePackage + ".prop";
    }

    public String getThemePackage() {
        return themePackage;
    }

    public String[] getMappedNames() {
        return mappedNames;
    }

    /**
     * A failed lookup leaves the cache null and is tried again on the next call; callers get null
     * back.
     */
    Resources getThemeResources() {
        if (themeResources == null) {
            try {
                themeResources = packageManager.getResourcesForApplication(themePackage);
            } catch (Exception ignored) {
            }
        }
        return themeResources;
    }

    public boolean hasMask() {
        return (maskBitmap != null);
    }

    public boolean hasFrontIcons() {
        return (frontBitmaps.size() > 0);
    }

    public boolean hasBackIcons() {
        return (backBitmaps.size() > 0);
    }

    /*
     * Reloads the icon overrides of the current theme package from disk.
     */
    public void loadOverrides() {
        overrides.clear();

        // With no pack selected the overrides stay empty after the clear above.
        if (themePackage == null) {
            return;
        }
        if (themePackage.equals("")) {
            return;
        }

        // load up our overrides list
        try {
            File overridesFile = new File(getOverridesPath());
            if (overridesFile.exists()) {
                // A missing or unreadable file leaves the overrides empty, and loading errors are
                // ignored.
                try (FileInputStream in = new FileInputStream(overridesFile)) {
                    overrides.load(in);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void refresh() {
        try {
            // A missing preference gives null, and any error reading preferences gives "", and
            // both are handled as no pack.
            themePackage = Helper.getSharedPreferences(context).getString("theme_package", null);
        } catch (Exception e) {
            themePackage = "";
        }

        if (themePackage == null) {
            themePackage = "";
        }

        if (themePackage.equals("")) {
            reset();
            lastThemePackage = "";
            return;
        }

        // Reloading happens only when the package differs from the one loaded ("" after no pack).
        // Overrides and images from the previous pack are cleared first by reset.
        if (lastThemePackage.equals(themePackage)) {
            return;
        }

        reset();
        loadOverrides();
        // Runs after reset, so the bitmap lists start empty. lastThemePackage is updated even when
        // loading fails, so a broken pack is not retried until another one is chosen.
        loadIconPack();

        lastThemePackage = themePackage;
    }

    public void saveOverrides() {
        try {
            //Save the updates on disk.
            try (FileOutputStream out = new FileOutputStream(getOverridesPath())) {
                overrides.store(out, "Venom Tweaks icons theme for HTC Sense");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The class used to manage aliases.
     */
    public static final class AliasTable {

        /**
         * Parallel lists: entry i of components pairs with entry i of drawables, and duplicate
         * components are allowed.
         */
        public ArrayList<String> components = new ArrayList<>();
        public ArrayList<String> drawables = new ArrayList<>();

        public Boolean hasComponent(String compName) {
            // Linear search by exact string equality.
            return components.contains(compName);
        }

        public void addMapping(String compName, String drawableName) {
            components.add(compName);
            drawables.add(drawableName);
        }

        /**
         * Returns a new list holding every drawable paired with the component, in the order added,
         * and an empty list when there is none.
         */
        public ArrayList<String> getMappedDrawables(String component) {
            ArrayList<String> mappedDrawables = new ArrayList<>();

            for (int i = 0; i < components.size(); ++i) {
                if (components.get(i).equals(component)) {
                    mappedDrawables.add(drawables.get(i));
                }
            }

            return mappedDrawables;
        }
    }
}
