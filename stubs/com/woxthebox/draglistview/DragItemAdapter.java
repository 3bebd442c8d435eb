// Stands in for DragItemAdapter (com.woxthebox.draglistview): the adapter of a DragListView over a
// list of items; a drag moves the item in that list.
package com.woxthebox.draglistview;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> mItemList;

    public DragItemAdapter() {
        setHasStableIds(true);
    }

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return mItemList;
    }

    public abstract long getUniqueItemId(int position);

    @Override
    public long getItemId(int position) {
        return getUniqueItemId(position);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    // the rows' content is bound by the subclasses
    @Override
    public void onBindViewHolder(VH holder, int position) {
    }

    void moveItem(int fromPosition, int toPosition) {
        mItemList.add(toPosition, mItemList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {

        // The drag starts when the handle is touched, or when it is long pressed if dragOnLongPress.
        @SuppressLint("ClickableViewAccessibility")
        public ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            View handle = itemView.findViewById(handleResId);
            if (dragOnLongPress) {
                handle.setOnLongClickListener(v -> startDrag());
            } else {
                handle.setOnTouchListener((v, event) -> event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag());
            }
        }

        private boolean startDrag() {
            ((DragListView) itemView.getParent().getParent()).mTouchHelper.startDrag(this);
            return true;
        }
    }
}
