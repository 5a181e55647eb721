package com.admob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the AdMob ad view, whose ad service cannot be had here. It loads no ads: it shows
 * a plain grey bar with the word "Advertisement" where the ad would be.
 */
public class AdView extends TextView
{
	public AdView(Context context)
	{
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(Color.rgb(0x44, 0x44, 0x44));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setMinHeight(48);
		setText("Advertisement");
	}

	/**
	 * Ignored; AdMob sends keywords with ad requests.
	 */
	public void setKeywords(String keywords)
	{
	}
}
