package com.weltavia.chooseyourpath;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that reports each completed draw to one optional listener.
 */
public class DrawCallbackButton extends Button {

	// Listener interface for
	// OnDraw callback for Button
	public interface onDrawListener
	{
		void onDraw(DrawCallbackButton button);
	}
	
	onDrawListener odl = null;
	
	// Constructor functions
	public DrawCallbackButton(Context context) {
		super(context);
	}
	public DrawCallbackButton(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public DrawCallbackButton(Context context, AttributeSet attr, int defStyle) {
		super(context,attr,defStyle);
	}
	
	// onDraw override to send back onDraw event to
	// the listener
	@Override
	protected void onDraw(Canvas canvas) {

		// Super draws first, so the listener sees the finished button. A null listener means no
		// callback.
		super.onDraw(canvas);
		
		if (odl != null)
		{
			odl.onDraw(this);
		}

		
	} //DrawCallbackButton.onDraw

	/**
	 * Only one listener is kept; setting a new one replaces the old, and null removes it.
	 */
	public void setOnDrawListener(onDrawListener onDrawListener) {

		odl = onDrawListener;
	}
    
}
