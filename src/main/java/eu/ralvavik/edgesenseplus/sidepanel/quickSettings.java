/*
 * Lets the user pick which quick-settings toggles the side panel shows and drag them into order.
 * onCreate builds the toolbar and the drag list, then loadItems merges the toggle ids found in
 * resources with the order and selection stored in PanelSettings, wrapping each id in a ToggleItem
 * whose icon comes from its Toggle class. Checkbox taps flip ToggleItem.enabled in place.
 * saveSelection reads the adapter's current order back into two "|"-joined strings when the
 * activity pauses or is destroyed, then finishes it.
 */
package eu.ralvavik.edgesenseplus.sidepanel;

import android.support.v4.util.Pair;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.apps.Toggles;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.Toggle;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class quickSettings extends AppCompatActivity {

	private DragListView listView;
	private PickerAdapter adapter;
	private PanelSettings settings;
	private boolean darkMode;
	/**
	 * Each Pair holds a drag id, numbered from 1 in loadItems, and the row's toggle; the adapter
	 * reports that id as the row's unique id.
	 */
	private ArrayList<Pair<Long, ToggleItem>> items;

	// toolbar up navigation goes back
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * Inner class whose constructor reads the activity's darkMode and base context, so darkMode
	 * must be set before loadItems creates items, as onCreate does.
	 */
	public class ToggleItem {

		String label = null;
		String key = null;
		boolean enabled = false;
		Drawable icon = null;

		public ToggleItem(String label, String key, boolean selected) {
			this.label = label;
			this.key = key;
			this.enabled = selected;

			// The icon comes from a new instance of the Toggle class registered for the key, drawn
			// in its ENABLED look in dark mode and DISABLED otherwise; if instantiation throws,
			// icon stays null and the row shows no image.
			try {
				icon = Toggles.toggleClasses.get(key).newInstance()
						.getIcon(getBaseContext(), darkMode ? Toggle.State.ENABLED : Toggle.State.DISABLED);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the adapter's rows in their current, possibly dragged, order: entries collects every
	 * key and enabled only the checked ones, so rows A(on), B(off), C(on) give entries "A|B|C" and
	 * enabled "A|C".
	 */
	private void saveSelection() {
		String entries = "";
		String enabled = "";
		for (int i = 0; i < adapter.getItemCount(); i++) {
			ToggleItem item = adapter.getItemList().get(i).second;
			// This is a substring test, so a key contained inside an earlier key is skipped;
			// entries keeps the list order, joined with "|", e.g. "Wifi|NFC".
			if (entries.indexOf(item.key) == -1) {
				if (entries.equals("")) {
					entries = item.key;
				} else {
					entries = entries + "|" + item.key;
				}
			}
			if (item.enabled) {
				if (enabled.equals("")) {
					enabled = item.key;
				} else {
					enabled = enabled + "|" + item.key;
				}
			}
		}

		// Stores both strings and then finishes the activity; because onPause also calls this, the
		// screen closes whenever it is paused.
		this.settings.setToggles(enabled, entries, true);
		this.finish();
	}

	private void loadItems() {
		this.items = new ArrayList<Pair<Long, ToggleItem>>();

		// entries holds the display labels and values holds the ids at the same index; each merge
		// and removal below keeps the two arrays aligned.
		String[] entries = getResources().getStringArray(R.array.quick_settings_entries);
		String[] values = getResources().getStringArray(R.array.quick_settings_ids);

		// merge root and normal entries
		Context con = getBaseContext();
		String[] rootEntries = con.getResources().getStringArray(R.array.quicksettings_with_root_entries);
		String[] rootValues = con.getResources().getStringArray(R.array.quicksettings_with_root_values);
		List<String> entries_array = new ArrayList<String>(Arrays.asList(entries));
		List<String> values_array = new ArrayList<String>(Arrays.asList(values));
		// Root-only toggles are appended after the normal ones only when root is enabled, with
		// labels and ids added in matching order.
		if (Helper.isRootEnabled(con)) {
			values_array.addAll(new ArrayList<String>(Arrays.asList(rootValues)));
			entries_array.addAll(new ArrayList<String>(Arrays.asList(rootEntries)));

			entries = entries_array.toArray(new String[entries_array.size()]);
			values = values_array.toArray(new String[values_array.size()]);
		}
		// remove nfc toggle if the feature is not available
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			// Keeps the last index whose id is NFC, then copies both arrays without that index, so
			// a three-id list with NFC at index 1 becomes two ids.
			int removeIndex = -1;
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals("NFC")) {
					removeIndex = i;
				}
			}
			if (removeIndex != -1) {
				String[] newList = new String[values.length - 1];
				String[] newEntries = new String[values.length - 1];

				int index = 0;
				for (int i = 0; i < values.length; i++) {
					if (i != removeIndex) {
						newList[index] = values[i];
						newEntries[index] = entries[i];
						index++;
					}
				}
				values = newList;
				entries = newEntries;
			}
		}

		// orderedIDs is the saved enabled subset and orderedAllIDs is the full saved order.
		ArrayList<String> orderedIDs = settings.getEnabledToggles();
		ArrayList<String> orderedAllIDs = settings.getAllToggles();
		// defaults, skipping the first id
		if (orderedAllIDs == null || orderedAllIDs.size() == 0) {
			for (int i = 1; i < values.length; i++) {
				orderedIDs.add(values[i]);
				orderedAllIDs.add(values[i]);
			}
		}
		// With no saved enabled list, every id in the full order counts as enabled.
		if (orderedIDs == null) {
			orderedIDs = orderedAllIDs;
		}
		// add new toggles
		for (int i = 0; i < values.length; i++) {
			if (!orderedAllIDs.contains(values[i]))
				orderedAllIDs.add(values[i]);
		}
		// done is a space-joined record of ids already turned into rows, tested by substring, so a
		// repeated id gets no second row; count numbers the rows 1, 2, 3 in list order.
		int count = 1;
		String done = "";
		for (String s : orderedAllIDs) {
			if (done.indexOf(s) == -1) {
				done = done + " " + s;
				int index = -1;
				for (int j = 0; j < values.length; j++) {
					if (values[j].equals(s)) {
						index = j;
						break;
					}
				}
				// Saved ids no longer in values get no row and no number, such as NFC on a device
				// without it or root toggles with root off.
				if (index != -1) {
					items.add(new Pair<Long, ToggleItem>((long) count, new ToggleItem(entries[index], s, orderedIDs
							.contains(s))));
					count++;
				}
			}
		}

		// Passing R.id.handle with dragOnLongPress false means a row moves by dragging its handle
		// view, not by a long press on the row.
		adapter = new PickerAdapter(items, R.layout.qs_picker_list_item, R.id.handle, false);
		listView.setAdapter(adapter, true);
	}

	private void initList() {
		listView = findViewById(R.id.list);
		listView.setDrawingCacheEnabled(true);
		listView.setVerticalScrollBarEnabled(false);
		// The outer view's scrollbar is off and the inner RecyclerView's is on, so only one
		// scrollbar shows.
		listView.getRecyclerView().setVerticalScrollBarEnabled(true);

		listView.setLayoutManager(new LinearLayoutManager(this));
		listView.setCanDragHorizontally(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Helper.setTheme(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.pickerlist_reordable);

		this.settings = new PanelSettings(this);
		this.darkMode = Helper.getSharedPreferences(this.getBaseContext()).getBoolean("darkmode", false);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.toggles);
		toolbar.setTitleTextColor(Color.WHITE);

		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null);
		upArrow.setColorFilter(getBaseContext().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);

		initList();

		// Runs before loadItems, which looks up each key in Toggles.toggleClasses.
		Toggles.setsPossibleButtons(this.getBaseContext());
		loadItems();
	}

	@Override
	protected void onDestroy() {
		saveSelection();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saving here writes the selection whenever the activity pauses; onDestroy saves again.
		saveSelection();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	class PickerAdapter extends DragItemAdapter<Pair<Long, ToggleItem>, PickerAdapter.ItemViewHolder> {

		private int layoutRes;
		private int handleRes;
		private boolean dragOnLongPress;

		PickerAdapter(ArrayList<Pair<Long, ToggleItem>> list, int layoutRes, int handleRes, boolean dragOnLongPress) {
			super();
			this.layoutRes = layoutRes;
			this.handleRes = handleRes;
			this.dragOnLongPress = dragOnLongPress;
			setItemList(list);
		}

		@Override
		public long getUniqueItemId(int position) {
			// Returns the Pair's drag id rather than the position, so a row keeps the same id
			// while it moves.
			return mItemList.get(position).first;
		}

		@Override
		public void onBindViewHolder(final ItemViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			final ToggleItem item = mItemList.get(position).second;

			holder.labelView.setText(item.label);
			holder.iconView.setImageDrawable(item.icon);

			// Detaching the old listener before setChecked stops a recycled holder's previous
			// listener from firing and flipping another row's item.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(item.enabled);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton thebutton, boolean isChecked) {
					// Flips the bound item's flag instead of copying isChecked, then rebinds all
					// rows so each checkbox shows the stored value.
					item.enabled = !item.enabled;
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
			return new ItemViewHolder(view);
		}

		class ItemViewHolder extends DragItemAdapter.ViewHolder {
			public TextView labelView;
			public CheckBox checkBox;
			public ImageView iconView;

			ItemViewHolder(final View itemView) {
				// handleRes and dragOnLongPress come from the adapter, so every row drags by the
				// same handle view.
				super(itemView, handleRes, dragOnLongPress);
				labelView = itemView.findViewById(R.id.app_name);
				checkBox = itemView.findViewById(R.id.app_select);
				iconView = itemView.findViewById(R.id.app_icon);
			}
		}
	}
}
