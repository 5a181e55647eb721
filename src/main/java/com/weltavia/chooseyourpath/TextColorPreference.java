package com.weltavia.chooseyourpath;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Seek bar preference for a percentage from 0 to 100 in steps of 1. Since difference is 0, the
 * stored value equals the bar position.
 */
public class TextColorPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private TextView monitorBox;
	private float oldValue = 80;
	private int mprogress;
	public static int maximum = 100;//biggest value in seekbar 
	public static int interval = 1;//levelsize
	public static int difference = 0;//differance from real value
	float mHorQuotient;
	float mVertQuotient;
	int mSecondaryColor;

	public TextColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedValue tv = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
		// This requires textColorSecondary to resolve to a resource. A raw color value leaves
		// resourceId at 0 and getColor throws.
		mSecondaryColor = getContext().getResources().getColor( tv.resourceId);
	}

	public TextColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextColorPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		//Get View
		LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.defseekbarpref, null);
		//Get TextColor that is set by Theme
		View mainview = LayoutInflater.from(getContext()).inflate(getLayoutResource(), null);

		//Set Title and Color
		TextView title = ((TextView)ll.findViewById(R.id.seekbarpreftitle));
		TextView colortext = ((TextView)mainview.findViewById(android.R.id.title));
		title.setText(getTitle());
		title.setTextColor(colortext.getCurrentTextColor());

		//Get Current Value and set Color
		monitorBox = (TextView) ll.findViewById(R.id.seekbarprefvalue);
		monitorBox.setTextColor(colortext.getCurrentTextColor());

		//Summary aswell
		TextView summary = ((TextView)ll.findViewById(R.id.seekbarprefsummary));
		TextView colortext1 = ((TextView)mainview.findViewById(android.R.id.summary));
		summary.setText(getSummary());
		summary.setTextColor(colortext1.getCurrentTextColor());

		//Add listener, define Maximum and set previous value
		SeekBar sb = ((SeekBar)ll.findViewById(R.id.seekbarprefseekbar));
		sb.setMax(maximum);
		sb.setProgress((int) oldValue);
		mprogress = (int) oldValue;
		sb.setOnSeekBarChangeListener(this);
		// The label shows the stored value followed by a percent sign.
		monitorBox.setText(String.valueOf(sb.getProgress()+difference)+"%"); 
		return ll;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		//Rounding so it goes by Level Size
		progress = Math.round(((float)progress)/interval)*interval;
		// A rejected value reverts the bar to the last accepted percentage.
		if (!callChangeListener(Integer.valueOf(progress)))
		{
			//Revert back to the old value
			seekBar.setProgress((int) oldValue);
		}        else     {
			//Save the value and montior on the text
			seekBar.setProgress(progress);
			oldValue = progress;
			monitorBox.setText(String.valueOf(progress+difference)+"%");
			mprogress = progress;
		}           
	} 
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		// The value is persisted only when the touch is released.
		updatePreference(mprogress);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) 
	{

		// Falls back to 80 when the XML gives no default, then clamps the result to 0..100.
		int dValue = a.getInt(index, 80);
		return validateValue(dValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		// 80 is used until a value has been persisted. A non-restored default is written
		// immediately.
		int temp = restoreValue ? getPersistedInt(80) : (Integer) defaultValue;
		if(!restoreValue)
			persistInt(temp);
		oldValue =  temp-difference;
	}

	private int validateValue(int value) 
	{
		//Always returns a value that is not bigger than maximum, not smaller than 0
		//and fits into the interval thing
		if (value > maximum)
			value = maximum;
		else if (value < 0)
			value = 0;
		else if (value % interval != 0)
			value = Math.round(((float)value) /interval) * interval;
		return value;
	}

	private void updatePreference(int newValue) 
	{
		//Same as normal OnPreferenceChanged, but it knows value
		SharedPreferences.Editor editor = getEditor();
		// Here difference is 0, so the stored value is the bar value.
		editor.putInt(getKey(), newValue+difference);
		editor.commit();
	}

}
