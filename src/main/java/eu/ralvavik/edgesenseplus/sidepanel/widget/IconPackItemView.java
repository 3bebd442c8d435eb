/*
 * Keeps the child views of one icon-pack list row reachable through the row's tag. create either
 * inflates a new row, looks up its children once and stores the holder as the row's tag, or, for a
 * recycled row, just reads that tag back.
 */
package eu.ralvavik.edgesenseplus.sidepanel.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import eu.ralvavik.edgesenseplus.R;

/*
 * Class for a cached list of view-references to avoid multiple calls to findViewById()
 */
public class IconPackItemView {
    public TextView name;
    public TextView description;
    public ImageView icon;
    public RadioButton selectButton;
    public ImageButton editButton;
    public View rootView;

    /**
     * Private so holders only come from create, which always links holder and row through the tag.
     */
    private IconPackItemView() {}

    public static IconPackItemView create(View targetView, LayoutInflater inflater) {
        IconPackItemView itemView;
        View rootView;

        if (targetView == null) {
            // Inflated with a null parent, so layout params on the row's root element are not
            // applied by this call.
            rootView = inflater.inflate(R.layout.icon_picker_list_item, null);

            itemView = new IconPackItemView();
            itemView.name = rootView.findViewById(R.id.theme_name);
            itemView.description = rootView.findViewById(R.id.theme_description);
            itemView.icon = rootView.findViewById(R.id.theme_icon);
            itemView.selectButton = rootView.findViewById(R.id.select);
            itemView.editButton = rootView.findViewById(R.id.edit);
            itemView.rootView = rootView;

            rootView.setTag(itemView);
        } else {
            // targetView must be a row earlier built by create; any other view lacks this tag, and
            // the cast then fails or yields null.
            itemView = (IconPackItemView) targetView.getTag();
        }

        return itemView;
    }
}
