package com.calmetra.wmc.components.draganddropgrid;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is used in conjunction with {@link DragDropRecycler}. It adds support for reordering dragged items, and presenting
 * the "removal" bottom area. This is a simple class, and is expected to be sub-classed to provide an implementation of the
 * {@link DragDropAdapter#onCreateViewHolderImpl(ViewGroup, int)} method,
 * but bear in mind it can be used with any {@link E} element, and external events responsible for updating the dataset should
 * be monitored accordingly. I.e, the user cannot alter the dataset until it's unlocked.
 *
 * @param <E> The object that will be used in this adapter
 * @param <T> The underlying {@link RecyclerView.ViewHolder} that will be used in this adapter
 */
public abstract class DragDropAdapter<E, T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    //
    // Members
    //
    // Data
    private List<E> mData;
    protected boolean mDatasetIsLocked = false;

    // Dragging
    private int mDraggedPosition = -1;
    private OnDragListener mOnDragListener;

    // Listeners
    private BottomAreaStateListener mBottomAreaStateListener;
    private OnItemClickListener mOnItemClickListener;

    public boolean mIsEditMode;

    private ItemTouchHelper mItemTouchHelper;

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * Interface to be implemented by classes that wants to be notified of item drag-event changes
     */
    public interface OnDragListener {
        /**
         * An item has just been released
         *
         * @param selectedPosition The position of the item that was dropped
         * @param isDelete         Indicates if the item was dragged to the bottom "remove" area, and is to be removed
         */
        void onDrop(int selectedPosition, boolean isDelete);

        /**
         * An item drag-event has started
         */
        void onDragStarted();

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface BottomAreaStateListener {
        void onBottomAreaVisibilityChanged(boolean visible);
    }

    /**
     * Listen to grid touch event, for cases where the gesture ends outside RecyclerView
     */
    public void retach(final DragDropRecycler view) {
        // Allows dragging in all four directions and no swiping. Drags start from the long-click
        // listener in onCreateViewHolder, because isLongPressDragEnabled returns false.
        ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP |
                        ItemTouchHelper.DOWN |
                        ItemTouchHelper.START |
                        ItemTouchHelper.END);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                view.hideBottomArea();
                // -1 means no drag is in progress, and the touch listener ignores ACTION_UP while
                // the position is out of range.
                mDraggedPosition = -1;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();
                // False when either position is out of range, and then the data is left unchanged.
                return reorderItems(fromPos, toPos);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // we implement it ourselves
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

                // Updated on every drag frame so the touch listener knows which item was released.
                // The y passed on is the item's bottom edge plus the drag offset, which is
                // compared against the delete threshold.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    mDraggedPosition = viewHolder.getAdapterPosition();
                    view.handleItemMoved(viewHolder.itemView.getBottom() + dY);
                }
            }
        };
        mItemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);

        // The release is caught on the recycler itself. Returning false lets the ItemTouchHelper
        // and RecyclerView still handle the event. The range check also covers a dataset that
        // shrank during the drag. mOnDragListener must be set, since it is called without a null
        // check.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && mDraggedPosition >= 0 && mDraggedPosition < mData.size()) {
                    ReportManagerAPI.debug("DragDropAdapter", "Released item at position " + mDraggedPosition + ". Removing = " + view.isDeleteActive());
                    mOnDragListener.onDrop(mDraggedPosition, view.isDeleteActive());
                    view.hideBottomArea();
                    mDraggedPosition = -1;
                    mIsEditMode = false;
                }
                return false;
            }
        });
        mItemTouchHelper.attachToRecyclerView(view);
    }

    /**
     * Subclasses create the holder here; click and long-click listeners are then added by
     * onCreateViewHolder.
     */
    public abstract T onCreateViewHolderImpl(ViewGroup parent, int viewType);

    @Override
    public T onCreateViewHolder(final ViewGroup parent, int viewType) {
        final T holder = onCreateViewHolderImpl(parent, viewType);
        // Requires retach to have run (for mItemTouchHelper), a DragDropRecycler parent, and a
        // drag listener set.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((DragDropRecycler) parent).showBottomArea();
                mItemTouchHelper.startDrag(holder);
                mOnDragListener.onDragStarted();
                mIsEditMode = true;
                return true;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position may be RecyclerView.NO_POSITION if the holder is no longer bound to
                // an adapter item. The click listener must be set.
                mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    public boolean reorderItems(int fromPos, int toPos) {
        boolean itemsChanged = false;
        if (mData != null && fromPos >= 0 && fromPos < getItemCount() && toPos >= 0 && toPos < getItemCount()) {
            ReportManagerAPI.debug("DragDropAdapter", "Moving item at position " + fromPos + " to position " + toPos);
            // Observers are notified first, then the list is updated by remove and insert.
            // Example: [A, B, C] moving 0 to 2 gives [B, C, A].
            notifyItemMoved(fromPos, toPos);
            E item = mData.remove(fromPos);
            mData.add(toPos, item);
            itemsChanged = true;
        }
        return itemsChanged;
    }

    public E getItem(int position) {
        // Returns null instead of throwing for an unset dataset or a position out of range.
        return mData != null && position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    public Collection<E> getItems() {
        // Returns the adapter's own list, not a copy. Changes made through it reach the adapter
        // without any notification.
        return mData;
    }

    public void set(Collection<? extends E> items) {
        // Copies the items into a new list. Observers are not notified, so the caller must do it.
        mData = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.size() : 0;
    }

    public void unlockDataset() {
        mDatasetIsLocked = false;
    }

    public void lockDataset() {
        mDatasetIsLocked = true;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        mOnDragListener = listener;
    }

    /**
     * Resets drag state and leaves edit mode.
     */
    public void detach() {
        if (mItemTouchHelper != null) {
            mItemTouchHelper = null;
        }
        mDraggedPosition = -1;
        mIsEditMode = false;
    }

    public boolean isEmpty() {
        return mData == null || mData.isEmpty();
    }

    public void removeItem(int selectedPosition) {
        // No bounds check and no change notification; the caller handles both.
        mData.remove(selectedPosition);
    }

    public void setBottomAreaStateListener(BottomAreaStateListener listener) {
        mBottomAreaStateListener = listener;
    }

    public BottomAreaStateListener getBottomAreaStateListener() {
        return mBottomAreaStateListener;
    }
}
