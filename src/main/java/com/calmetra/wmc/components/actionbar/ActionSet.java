package com.calmetra.wmc.components.actionbar;

import android.text.TextUtils;

import com.calmetra.wmc.components.actionbar.Action.ShowAsAction;
import com.calmetra.wmc.utils.Utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * ActionSet is responsible for managing a given set of actions (non-overflow and overflow)
 */
public class ActionSet
{
    private Map<Long, Action> mVisibleActions;

    private Map<Long, Action> mOverflowActions;

    private ActionBarPolicy mActionBarPolicy;

    private int mLastRemainingActionSlots = -1;

    public ActionSet(ActionBarPolicy actionBarPolicy)
    {
        super();
        mActionBarPolicy = actionBarPolicy;

        // Sorts the long keys in ascending order. The keys come from the clock in add(map,
        // action), so iteration follows insertion order in practice.
        Comparator<Long> actionsComparator = new Comparator<Long>()
        {
            public int compare(Long o1, Long o2)
            {
                return o1.longValue() == o2.longValue() ? 0 : o1.longValue() > o2.longValue() ? 1 : -1;
            }
        };

        mVisibleActions = new TreeMap<Long, Action>(actionsComparator);
        mOverflowActions = new TreeMap<Long, Action>(actionsComparator);
    }

    /**
     * @return The collection (ordered by insertion) of the visible actions from the ActionSet
     */
    public Collection<Action> getVisible()
    {
        // A live view of the map in key order, not a copy.
        return mVisibleActions.values();
    }

    /**
     * @return The collection (ordered by insertion) of the overflow actions from the ActionSet
     */
    public Collection<Action> getOverflow()
    {
        return mOverflowActions.values();
    }

    /**
     * Get the number of visible actions inside ActionSet
     *
     * @return The number of visible actions inside ActionSet
     */
    public int getVisibleCount()
    {
        return mVisibleActions.size();
    }

    /**
     * Check if the ActionSet is empty (has no actions available)
     *
     * @return True if the ActionSet is currently empty, false otherwise
     */
    public boolean isEmpty()
    {
        return mVisibleActions.isEmpty() && mOverflowActions.isEmpty();
    }

    /**
     * Clear all actions (visible and overflow) from the ActionSet
     *
     * @return The number of removed actions
     */
    public int clear()
    {
        int count = mVisibleActions.size() + mOverflowActions.size();
        mVisibleActions.clear();
        mOverflowActions.clear();
        return count;
    }

    /**
     * Add an action to the ActionSet
     *
     * @param action Action to be added
     */
    public void add(Action action)
    {
        // Equality is by id, so re-adding a held id replaces the stored action in whichever map
        // holds it. Its ShowAsAction is not re-evaluated.
        if (mVisibleActions.values().contains(action))
        {
            long id = Utils.getFirstKeyByValue(mVisibleActions, action, System.currentTimeMillis());
            mVisibleActions.put(id, action);
        }
        else if (mOverflowActions.values().contains(action))
        {
            long id = Utils.getFirstKeyByValue(mOverflowActions, action, System.currentTimeMillis());
            mOverflowActions.put(id, action);
        }
        else if (action.getShowAsAction() == ShowAsAction.ALWAYS)
        {
            // ALWAYS actions go visible unconditionally, and room is then made by moving the
            // oldest IF_ROOM actions to the overflow. Example: max 4, four visible with two
            // IF_ROOM, add one ALWAYS: 4 - 5 = -1, minus the icon slot = -2, so both IF_ROOM
            // actions move. Without enough IF_ROOM actions the visible map stays over the limit.
            add(mVisibleActions, action);

            int remainingActionSlots = getRemainingActionSlots();

            if (needOverflowIcon())
            {
                // The overflow icon occupies one slot.
                remainingActionSlots--;
            }

            if (remainingActionSlots < 0)
            {
                Iterator<Entry<Long, Action>> it = mVisibleActions.entrySet().iterator();
                while (it.hasNext() && remainingActionSlots < 0)
                {
                    Entry<Long, Action> entry = it.next();
                    if (entry.getValue().getShowAsAction() == ShowAsAction.IF_ROOM)
                    {
                        // The key moves with the action, so its relative order is kept in the
                        // other map.
                        mOverflowActions.put(entry.getKey(), entry.getValue());
                        it.remove();
                        remainingActionSlots++;
                    }
                }
            }
        }
        else if (action.getShowAsAction() == ShowAsAction.NEVER)
        {
            add(mOverflowActions, action);
        }
        else if (action.getShowAsAction() == ShowAsAction.IF_ROOM)
        {
            int remainingActionSlots = getRemainingActionSlots();

            if (needOverflowIcon())
            {
                remainingActionSlots--;
            }

            // The check is strictly positive: an IF_ROOM action needs a free slot after the icon
            // slot is reserved.
            if (remainingActionSlots > 0)
            {
                add(mVisibleActions, action);
            }
            else
            {
                add(mOverflowActions, action);
            }
        }
    }

    /**
     * Remove an action by its id
     *
     * @param id Action id
     * @return 1 if an action was removed, 0 otherwise
     */
    public int remove(String id)
    {
        Iterator<Entry<Long, Action>> it = mVisibleActions.entrySet().iterator();

        while (it.hasNext())
        {
            if (TextUtils.equals(id, it.next().getValue().getId()))
            {
                it.remove();
                // Freeing a visible slot may pull IF_ROOM actions back from the overflow. Removing
                // from the overflow triggers no redistribution.
                invalidate(true);

                return 1;
            }
        }

        it = mOverflowActions.entrySet().iterator();

        while (it.hasNext())
        {
            if (TextUtils.equals(id, it.next().getValue().getId()))
            {
                it.remove();

                return 1;
            }
        }

        return 0;
    }

    /**
     * Get an action by its id
     *
     * @param id Action id
     * @return The action if found, null otherwise
     */
    public Action get(String id)
    {
        Iterator<Entry<Long, Action>> it = mVisibleActions.entrySet().iterator();
        Action action = null;

        while (it.hasNext())
        {
            action = it.next().getValue();
            if (TextUtils.equals(id, action.getId()))
            {
                return action;
            }
        }

        it = mOverflowActions.entrySet().iterator();

        while (it.hasNext())
        {
            action = it.next().getValue();
            if (TextUtils.equals(id, action.getId()))
            {
                return action;
            }
        }

        return null;
    }

    /**
     * Invalidate the ActionSet and its actions
     */
    public void invalidate()
    {
        invalidate(false);
    }

    /**
     * Invalidate the ActionSet and its actions
     *
     * @param redistribute True to redistribute the actions between the visible and overflow actions map, false
     *                     otherwise
     */
    private void invalidate(boolean redistribute)
    {
        // Order matters here. The old mLastRemainingActionSlots is read before
        // getRemainingActionSlots overwrites it; swapping the operands would make the difference
        // always zero.
        int actionSlotsDiff = -mLastRemainingActionSlots + getRemainingActionSlots();

        if (!redistribute && actionSlotsDiff == 0)
        {
            return;
        }

        // Remaining action slots will never exceed the max actions
        int remainingActionSlots = getRemainingActionSlots();

        if (needOverflowIcon())
        {
            remainingActionSlots--;
        }

        // Zero means an exact fit, so nothing moves in either direction.
        if (remainingActionSlots == 0)
        {
            return;
        }

        // With fewer slots than last time, IF_ROOM actions are evicted oldest first. Otherwise
        // IF_ROOM actions are pulled back from the overflow, oldest first, while room remains.
        if (actionSlotsDiff < 0)
        {
            if (remainingActionSlots < 0)
            {
                // Move IF_ROOM actions to the overflow if there is not enough room
                Iterator<Entry<Long, Action>> it = mVisibleActions.entrySet().iterator();
                while (it.hasNext() && remainingActionSlots < 0)
                {
                    Entry<Long, Action> entry = it.next();
                    if (entry.getValue().getShowAsAction() == ShowAsAction.IF_ROOM)
                    {
                        mOverflowActions.put(entry.getKey(), entry.getValue());
                        it.remove();
                        remainingActionSlots++;
                    }
                }
            }
        }
        else if (remainingActionSlots > 0)
        {
            // Move IF_ROOM actions to the actionbar if there is enough room
            Iterator<Entry<Long, Action>> it = mOverflowActions.entrySet().iterator();
            while (it.hasNext() && remainingActionSlots > 0)
            {
                Entry<Long, Action> entry = it.next();
                if (entry.getValue().getShowAsAction() == ShowAsAction.IF_ROOM)
                {
                    mVisibleActions.put(entry.getKey(), entry.getValue());
                    it.remove();
                    remainingActionSlots--;
                }
            }
        }
    }

    /**
     * Add/append an item to a map
     *
     * @param map The map to be affected
     * @param action The action to be added
     */
    private void add(Map<Long, Action> map, Action action)
    {
        // Keys start at the current time and step up past any taken key, so every key is unique
        // across both maps and later additions normally sort last.
        long id = System.currentTimeMillis();
        while (mVisibleActions.containsKey(id) || mOverflowActions.containsKey(id))
        {
            id++;
        }
        map.put(id, action);
    }

    /**
     * Get the remaining slots for the ActionBar
     *
     * @return The remaining slots for the ActionBar
     */
    private int getRemainingActionSlots()
    {
        // Side effect: this records the value that invalidate compares against on the next call.
        mLastRemainingActionSlots = mActionBarPolicy.getMaxActions() - mVisibleActions.size();
        return mLastRemainingActionSlots;
    }

    private boolean needOverflowIcon()
    {
        // The icon is needed when the overflow holds items or when the visible actions exceed the
        // maximum.
        return mActionBarPolicy.isOverflowIconEnabled()
                && (!mOverflowActions.isEmpty() || mVisibleActions.size() > mActionBarPolicy.getMaxActions());
    }
}
