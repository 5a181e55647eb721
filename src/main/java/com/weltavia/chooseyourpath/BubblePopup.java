package com.weltavia.chooseyourpath;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Hint bubble shown below a button. Only one bubble shows at a time; a tap on it, dismiss() or
 * KillAfterWindowIsGone() closes it.
 */
public class BubblePopup
{
	/**
	 * The one bubble open at a time; show() closes any other before taking this place.
	 */
	private static BubblePopup sShowing = null;

	private final View mAnchor;
	private final PopupWindow mWindow;
	private final TextView mMessage;
	private boolean mClosed = false;

	public BubblePopup(View anchor)
	{
		mAnchor = anchor;
		View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_message, null);
		mMessage = (TextView) content.findViewById(R.id.message);
		mWindow = new PopupWindow(content, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		content.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	public void SetPopupMessage(String message)
	{
		mMessage.setText(message);
	}

	/**
	 * Opens the bubble on the next turn of the UI loop, since the caller may be in the middle of
	 * drawing the anchor.
	 */
	public void show()
	{
		if (sShowing != null && sShowing != this)
		{
			sShowing.dismiss();
		}
		sShowing = this;
		mAnchor.post(new Runnable()
		{
			public void run()
			{
				// The post runs later, by which time the bubble may be closed, already showing, or
				// its anchor detached with no window token to show against.
				if (!mClosed && !mWindow.isShowing() && mAnchor.getWindowToken() != null)
				{
					mWindow.showAsDropDown(mAnchor);
				}
			}
		});
	}

	public void dismiss()
	{
		// Stays true, so a show() still queued cannot open the window afterwards, and this bubble
		// never opens again.
		mClosed = true;
		// Clears the slot only when it is ours, so another bubble that is showing is not
		// forgotten.
		if (sShowing == this)
		{
			sShowing = null;
		}
		if (mWindow.isShowing())
		{
			mWindow.dismiss();
		}
	}

	/** Closes the bubble for good, so no window outlives the activity. */
	public void KillAfterWindowIsGone()
	{
		dismiss();
	}
}
