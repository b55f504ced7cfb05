package com.calmetra.wmc.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dialog manager. Every new dialog is added to a priority queue.
 */
public class DialogManager
{
	/**
	 * Ordered by priority, with index 0 as the head. Copy-on-write lets the dismiss loops remove
	 * entries while iterating without an exception.
	 */
	private static CopyOnWriteArrayList<CustomDialogFragment> mPriorityQueue = new CopyOnWriteArrayList<CustomDialogFragment>();

	/**
	 * Create the a new dialog according the provided {@link DialogParams}
	 */
	public synchronized static void createDialog(final DialogParams dialogParams)
	{
		createDialog(dialogParams, null, null, null);
	}

	/**
	 * Create a new dialog and show it within the provided activity
	 */
	public synchronized static void createDialog(final DialogParams dialogParams, final FragmentActivity activity)
	{
		createDialog(dialogParams, activity, null, null);
	}

	/**
	 * Add a new custom dialog to the queue. Its type will depend on the
	 * provided {@link DialogParams}. The provided adapter/handler will be used
	 * when showing menu type dialogs.
	 */
	public synchronized static void createDialog(final DialogParams dialogParams, final FragmentActivity activity, final BaseAdapter adapter, final AdapterView.OnItemClickListener onItemClickListener)
	{
		// Null params are ignored.
		if(dialogParams == null)
			return;

		ReportManagerAPI.debug("DialogManager", "createDialog. id=" + dialogParams.getDialogId());

		addDialogToQueue(dialogParams, activity, adapter, onItemClickListener);
	}

	/**
	 * Add a new dialog to the queue according to its priority. This will only
	 * add a new dialog if the provided dialog id is not set yet.
	 */
	private static void addDialogToQueue(DialogParams dialogParams, FragmentActivity activity, BaseAdapter adapter, AdapterView.OnItemClickListener onItemClickListener)
	{
		// get the dialog priority
		int nListIndex = getListIndex(dialogParams.getDialogPriority());

		// verify if the dialog is already queued
		if(isDialogInQueue(dialogParams))
		{
			// Ids are unique within the queue. A second request with a queued id is dropped
			// together with its adapter and listener.
			ReportManagerAPI.debug("DialogManager", "dialog already in queue");
		}
		else
		{
			// create a new dialog and place it in the priority list
			mPriorityQueue.add(nListIndex, CustomDialogBuilder.createCustomDialog(dialogParams, adapter, onItemClickListener));

			// if the new dialog was placed at the head of the queue then show it
			if(mPriorityQueue.size() > 0 && nListIndex == 0)
				show(activity);
		}
	}

	/**
	 * Check if the provided dialog identifier is in the queue.
	 * 
	 * @return true if the dialog is in queue
	 */
	private static boolean isDialogInQueue(DialogParams dialogParams)
	{
		boolean result = false;

		for(int i = 0; i < mPriorityQueue.size(); i++)
		{
			// Every queued dialog must have a non-null id.
			if(mPriorityQueue.get(i).getDialogParams().getDialogId().equals(dialogParams.getDialogId()))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Verify if the provided dialog identifier is in the queue.
	 * 
	 * @return true if the dialog is in queue
	 */
	public static boolean isDialogInQueue(String dialogId)
	{
		boolean result = false;

		for(CustomDialogFragment dialog : mPriorityQueue)
		{
			if(dialog.getDialogParams().getDialogId().equals(dialogId))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Verify if the dialog corresponding to the provided identifier is currently visible
	 */
	public synchronized static boolean isDialogVisible(String dialogId)
	{
		boolean result = false;

		for(int i = 0; i < mPriorityQueue.size(); i++)
		{
			if(mPriorityQueue.get(i).getDialogParams().getDialogId().equals(dialogId))
			{
				// Only the first dialog with this id is checked.
				result = mPriorityQueue.get(i).isVisible();
				break;
			}
		}

		return result;
	}

	/**
	 * Check if the corresponding dialog with provided dialog identifier and
	 * tag, is currently visible
	 */
	public synchronized static boolean isDialogVisible(String dialogId, String tag)
	{
		boolean result = false;

		for(int i = 0; i < mPriorityQueue.size(); i++)
		{
			if(mPriorityQueue.get(i).getDialogParams().getDialogId().equals(dialogId))
			{
				// Requires both visibility and a tag equal ignoring case.
				result = mPriorityQueue.get(i).isVisible() && mPriorityQueue.get(i).getDialogParams().getTag().equalsIgnoreCase(tag);
				break;
			}
		}

		return result;
	}

	/**
	 * Verify if any dialog is currently visible
	 */
	public synchronized static boolean isAnyDialogVisible()
	{
		boolean result = false;

		for(int i = 0; i < mPriorityQueue.size(); i++)
		{
			if(mPriorityQueue.get(i).isVisible())
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Return a new dialog index according the provided dialog priority.
	 */
	private static int getListIndex(DialogParams.PriorityLevel priority)
	{
		int nListSize = mPriorityQueue.size(), nListIndex = 0;

		// Stops at the first dialog whose priority is equal or greater, so newer dialogs go ahead
		// of older ones of the same level. For example, queue [A, B, B] plus a new B gives index
		// 1.
		while(nListIndex < nListSize && mPriorityQueue.get(nListIndex).getDialogParams().getDialogPriority().compareTo(priority) < 0)
			nListIndex++;

		return nListIndex;
	}

	/**
	 * Show the first dialog in the priority queue that is not shown yet.
	 */
	public synchronized static void showDialog(final FragmentManager fragmentManager)
	{
		ReportManagerAPI.debug("DialogManager", "Show dialogs in queue. Priority queue size: " + mPriorityQueue.size());

		// Shows only the first dialog not yet shown. setToShow marks it, so the next call moves
		// on.
		if(mPriorityQueue.size() > 0)
		{
			Iterator<CustomDialogFragment> iterator = mPriorityQueue.iterator();
			while(iterator.hasNext())
			{
				CustomDialogFragment dialog = iterator.next();

				ReportManagerAPI.debug("DialogManager", "Show dialog in queue. id: " + dialog.getDialogParams().getDialogId() + " | isShown: " + dialog.isShown());

				if(dialog.isShown())
					continue;

				dialog.setToShow();
				show(fragmentManager, dialog);

				break;
			}
		}
	}

	public synchronized static void showDialog(final FragmentManager fragmentManager, final DialogParams params)
	{
		// This dialog bypasses the queue and is not tracked here.
		show(fragmentManager, CustomDialogBuilder.createCustomDialog(params));
	}

	/**
	 * Display, if any, the next dialog in the queue.
	 */
	private static void showNextDialogInQueue()
	{
		if(mPriorityQueue.size() > 0)
			show(null);
	}

	/**
	 * Dismiss all visible dialogs
	 */
	public synchronized static void dismissDialogs()
	{
		// Dialogs stay queued after this.
		for(DialogFragment dialog : mPriorityQueue)
		{
			dismiss(dialog);
		}
	}

	/**
	 * Dismiss the provided dialog
	 */
	public synchronized static void dismissDialog(DialogFragment dialog)
	{
		// remove the dialog from the queue
		mPriorityQueue.remove(dialog);

		// Removed before dismissing so showNextDialogInQueue cannot pick it again.
		dismiss(dialog);
	}

	/**
	 * Dismiss a dialog by looking as a matching id
	 */
	public synchronized static void dismissDialog(String id)
	{
		dismissDialog(id, true);
	}

	/**
	 * Dismiss a dialog by looking as a matching id and tag
	 */
	public synchronized static void dismissDialogByTag(String id, String tag)
	{
		// Only the first dialog matching both id and tag is dismissed.
		for(DialogFragment dialog : mPriorityQueue)
		{
			String dialogId = ((CustomDialogFragment) dialog).getDialogParams().getDialogId();
			String dialogTag = ((CustomDialogFragment) dialog).getDialogParams().getTag();
			if(dialogId.equals(id))
			{
				if(!TextUtils.isEmpty(dialogTag) && dialogTag.equalsIgnoreCase(tag))
				{
					((CustomDialogFragment) dialog).setToDismiss();
					// Removed before dismiss for the same reason as in dismissDialog.
					mPriorityQueue.remove(dialog);

					dismiss(dialog);
					break;
				}
			}
		}
	}

	/**
	 * Dismiss a dialog by looking as a matching tag
	 */
	public synchronized static void dismissDialogByTag(String tag)
	{
		// Only the first dialog with a matching tag is dismissed.
		for(DialogFragment dialog : mPriorityQueue)
		{
			String dialogTag = ((CustomDialogFragment) dialog).getDialogParams().getTag();
			if(!TextUtils.isEmpty(dialogTag) && dialogTag.equalsIgnoreCase(tag))
			{
				((CustomDialogFragment) dialog).setToDismiss();
				mPriorityQueue.remove(dialog);

				dismiss(dialog);
				break;
			}
		}
	}

	/**
	 * Dismiss the dialog according to the specified identifier and define if the dialog
	 * is removed from the dialogs queue.
	 * 
	 * @param id
	 *            The dialog identifier
	 * @param permanent
	 *            Flag to define if the dialog is removed from queue
	 */
	private static void dismissDialog(String id, boolean permanent)
	{
		for(DialogFragment dialog : mPriorityQueue)
		{
			String dialogId = ((CustomDialogFragment) dialog).getDialogParams().getDialogId();
			if(dialogId.equals(id))
			{
				// define whether the dialog is removed from queue 
				if(permanent)
				{
					((CustomDialogFragment) dialog).setToDismiss();
					mPriorityQueue.remove(dialog);
				}
				else
					((CustomButtonDialog) dialog).setToHide();

				dismiss(dialog);
				break;
			}
		}
	}

	/**
	 * Show the provided dialog in the provided {@link FragmentManager}.
	 */
	private static int show(final FragmentManager fragmentManager, final DialogFragment dialog)
	{
		ReportManagerAPI.debug("DialogManager", "show. id=" + ((CustomDialogFragment) dialog).getDialogParams().getDialogId());

		// Any earlier attachment is dismissed first. The fragment is then added with its dialog id
		// as the fragment tag.
		dismiss(dialog);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(dialog, ((CustomDialogFragment) dialog).getDialogParams().getDialogId());

		// Allows showing after the activity saved its state; the added dialog is not kept in that
		// saved state.
		return transaction.commitAllowingStateLoss();
	}

	/**
	 * Retrieve the {@link FragmentManager} from the base activity, or from the
	 * provided activity, if not null, and try to display the dialogs in queue.
	 */
	private static void show(final FragmentActivity activity)
	{
		// An explicit activity is preferred, then the current one. Finishing activities are
		// skipped.
		if((activity != null) && !activity.isFinishing())
		{
			showDialog(activity.getSupportFragmentManager());
		}
		else if((BaseActivity.getCurrentActivity() != null) && !BaseActivity.getCurrentActivity().isFinishing())
		{
			showDialog(BaseActivity.getCurrentActivity().getSupportFragmentManager());
		}
		else
		{
			ReportManagerAPI.warn("DialogManager", "error showing dialog");
		}
	}

	/**
	 * Dismiss the provided dialog. If there are more dialogs in the queue, then
	 * try to display the next available.
	 */
	private static void dismiss(DialogFragment dialog)
	{
		ReportManagerAPI.debug("DialogManager", "dismiss. id=" + ((CustomDialogFragment) dialog).getDialogParams().getDialogId());

		// Only an attached dialog is dismissed, and only then is the next queued dialog shown.
		if(dialog.isAdded())
		{
			dialog.dismissAllowingStateLoss();

			showNextDialogInQueue();
		}
		else
		{
			ReportManagerAPI.warn("DialogManager", "error dismissing dialog");
		}
	}

	/**
	 * Look for the dialog containing the provided identifier.
	 * 
	 * @param dialogId
	 *            The dialog identifier
	 * 
	 * @return {@link CustomDialogFragment} object, if exists
	 */
	public synchronized static CustomDialogFragment getDialog(String dialogId)
	{
		// validate fields
		if(TextUtils.isEmpty(dialogId))
		{
			// A null or empty id returns null.
			ReportManagerAPI.warn("DialogManager", "invalid id");
			return null;
		}

		for(CustomDialogFragment dialog : mPriorityQueue)
		{
			String id = dialog.getDialogParams().getDialogId();

			if(id.equals(dialogId))
				return dialog;
		}

		return null;
	}

}
