/*
 * A Button that, after normal measuring, takes the full width of the default display and a height
 * of its text lines plus two spare lines.
 */
package com.weltavia.chooseyourpath;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;

public class CYOMAButton extends Button
{

	public CYOMAButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public CYOMAButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public CYOMAButton(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int NUMBER_OF_LINES = 2;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: two text lines at line height 24 give (2 + 2) * 24 = 96 pixels; super.onMeasure
		// runs first so the line count fits the measured width.
		int vheight = (this.getLineCount() + NUMBER_OF_LINES) * this.getLineHeight();
		Display d = ((WindowManager) getRootView().getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		setMeasuredDimension(d.getWidth(), vheight);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

}
