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
 * Seek bar preference for page speed in milliseconds, stepping by interval from 0 to maximum.
 * Progress is stored as progress plus difference, and the reverse offset is applied on load.
 */
public class PageSpeedPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private TextView monitorBox;
	private float oldValue = 600;
	private int mprogress;
	public static int maximum = 2000;//biggest value in seekbar 
	public static int interval = 50;//levelsize
	public static int difference = 0;//differance from real value
	float mHorQuotient;
	float mVertQuotient;
	int mSecondaryColor;

	public PageSpeedPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedValue tv = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
		mSecondaryColor = getContext().getResources().getColor( tv.resourceId);
	}

	public PageSpeedPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageSpeedPreference(Context context) {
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
		// oldValue is already in seek bar units because onSetInitialValue subtracts difference, so
		// no offset is applied here.
		sb.setProgress((int) oldValue);
		mprogress = (int) oldValue;
		sb.setOnSeekBarChangeListener(this);
		monitorBox.setText(String.valueOf(sb.getProgress()+difference)+" ms"); 
		return ll;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		//Rounding so it goes by Level Size
		progress = Math.round(((float)progress)/interval)*interval;
		// A listener that rejects the value puts the bar back to the last accepted position, and
		// the label stays unchanged.
		if (!callChangeListener(Integer.valueOf(progress)))
		{
			//Revert back to the old value
			seekBar.setProgress((int) oldValue);
		}        else     {
			//Save the value and montior on the text
			seekBar.setProgress(progress);
			oldValue = progress;
			monitorBox.setText(String.valueOf(progress+difference)+" ms");
			mprogress = progress;
		}           
	} 
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		// The value is only written when the drag ends, so the preferences are not committed on
		// every intermediate step.
		updatePreference(mprogress);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) 
	{

		// With no default in XML this falls back to 50. validateValue clamps it to 0..maximum and
		// snaps it to interval.
		int dValue = a.getInt(index, 50);
		return validateValue(dValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		// 600 is used only if nothing has been persisted yet. A fresh default is written at once,
		// so later loads restore it.
		int temp = restoreValue ? getPersistedInt(600) : (Integer) defaultValue;
		if(!restoreValue)
			persistInt(temp);
		// Converts the stored value back to seek bar units.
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
		// Stores the seek bar value plus difference, the inverse of the subtraction made on load.
		editor.putInt(getKey(), newValue+difference);
		editor.commit();
	}

}
