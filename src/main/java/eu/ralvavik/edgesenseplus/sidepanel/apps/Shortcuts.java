/*
 * Shows saved shortcuts as labelled icons. loadItems clears the grid, then handles each shortcut
 * whose package is installed. It resolves an icon, inflates the shortcut item layout, sizes the
 * icon, sets the label and adds the item with slot placement. Tapping starts the shortcut from its
 * stored URI and closes the panel. Shortcuts whose icon cannot be resolved are left out.
 */
package eu.ralvavik.edgesenseplus.sidepanel.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.PanelSettings;
import eu.ralvavik.edgesenseplus.sidepanel.iconpack.IconTheme;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppAvailability;
import eu.ralvavik.edgesenseplus.sidepanel.widget.ShortcutItemSerialized;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class Shortcuts extends AppPanel {

    private PanelSettings setup;

    public Shortcuts(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup = new PanelSettings(context);
    }

    /**
     * Picks the icon in one of three ways. An empty package name, or this app's own package, gives
     * the built-in shortcut drawable. A resource name asks the icon theme for that resource, with
     * the app icon as fallback. Otherwise the theme icon for the application is used. Any
     * exception returns null, which loadItems treats as a skip.
     */
    public static Drawable resolveIcon(Context context, String packageName, String resourceName) {
        PackageManager packageManager = context.getPackageManager();
        Drawable img = null;

        if (TextUtils.isEmpty(packageName) || packageName.equals(context.getPackageName())) {
            return context.getDrawable(R.drawable.ic_shortcut);
        }

        try {
            if (!TextUtils.isEmpty(resourceName)) {
                // The fallback app icon is fetched before the theme lookup, so an unknown package
                // throws here even if the theme has the resource.
                img = IconTheme.getInstance(context).getIconOrDefault(resourceName, packageManager.getApplicationIcon(packageName));
            } else {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                img = IconTheme.getInstance(context).getIcon(info);
            }
        }
        catch (Exception e) { }

        return img;
    }

    @Override
    public void loadItems() {
        removeAllViews();
        // The row count comes from this view's own settings; the shortcut list comes from the
        // sidebar's settings.
        setRowsCount(setup.getShortcutRowCount());

        for (final ShortcutItemSerialized item : getSetup().getShortcuts()) {
            if (AppAvailability.isPackageInstalled(getContext(), item.getPackage())) {
                Drawable img = resolveIcon(getContext(), item.getPackage(), item.getResourceName());

                if (img != null) {
                    View itemView = getItemView();

                    final ImageButton appIcon = itemView.findViewById(R.id.shortcuticon);
                    ViewGroup.LayoutParams iconParams = appIcon.getLayoutParams();

                    // icon_size is a percentage of the base height.
                    iconParams.height = iconParams.height * Helper.getSharedPreferences(getContext()).getInt("icon_size", 150) / 100;
                    iconParams.width = iconParams.height;

                    appIcon.setLayoutParams(iconParams);

                    appIcon.setImageDrawable(img);
                    appIcon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppAvailability.startShortcut(getContext(), item.getUri());
                            closePanel();
                        }
                    });

                    // The shortcut layout's label view is made visible here and filled with the
                    // stored label.
                    TextView labelView = itemView.findViewById(R.id.shortcuttext);
                    labelView.setVisibility(VISIBLE);
                    labelView.setText(item.getLabel());

                    addItem(itemView, true);
                }
            }
        }
    }

    @Override
    public void onShow() { }

    @Override
    public void onHide() { }

    @Override
    public boolean isFixedCount() {
        return true;
    }

    @Override
    public View getItemView() {
        return getLayoutInflater().inflate(R.layout.panel_item_shortcut, null);
    }

    @Override
    public int getTitle() {
        return R.string.shortcuts;
    }

    @Override
    public ViewType getType() {
        return ViewType.SHORTCUTS;
    }

}
