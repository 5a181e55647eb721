package com.weltavia.chooseyourpath;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Seek bar preference whose stored value is offset by difference. With difference 8 and maximum
 * 32, the bar range 0..32 maps to stored values 8..40.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private TextView monitorBox;
	/**
	 * This is in seek bar units, so 6 means a stored value of 14.
	 */
	private float oldValue = 6;
	private int mprogress;
	public static int maximum = 32;//biggest value in seekbar 
	public static int interval = 1;//levelsize
	public static int difference = 8;//differance from real value
	float mHorQuotient;
	float mVertQuotient;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs); 

	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SeekBarPreference(Context context) {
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
		
		//Add listener, define Max and set previous value
		SeekBar sb = ((SeekBar)ll.findViewById(R.id.seekbarprefseekbar));
		sb.setMax(maximum);
		sb.setProgress((int) oldValue);
		mprogress = (int) oldValue;
		sb.setOnSeekBarChangeListener(this);
		// The label shows the stored value, e.g. a bar at 6 reads 14.
		monitorBox.setText(String.valueOf(sb.getProgress()+difference)); 
		return ll;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		//Rounding so it goes by Level Size
		progress = Math.round(((float)progress)/interval)*interval;
		// A rejected value restores the previous position and leaves the label as it was.
		if (!callChangeListener(Integer.valueOf(progress+difference)))
		{
			//Revert back to the old value
			seekBar.setProgress((int) oldValue);
		}        else     {
			//Save the value and montior on the text
			seekBar.setProgress(progress);
			oldValue = progress;
			monitorBox.setText(String.valueOf(progress+difference));
			mprogress = progress;
		}           
	} 
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		// Commits once when the drag ends, using the last accepted progress.
		updatePreference(mprogress);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) 
	{

		// The XML default is treated as a bar position here, while onSetInitialValue treats it as
		// a stored value and subtracts difference. A default of 22 lands on bar position 14.
		int dValue = a.getInt(index, 22);
		return validateValue(dValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		// 22 is a stored value, i.e. bar position 14, and it is used when nothing has been
		// persisted yet.
		int temp = restoreValue ? getPersistedInt(22) : (Integer) defaultValue;
		if(!restoreValue)
			persistInt(temp);
		// Stored values below 8 give a negative bar position. SeekBar clamps that to 0.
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
		// Adds difference back so the stored value matches what the label shows.
		editor.putInt(getKey(), newValue+difference);
		editor.commit();
	}
}
