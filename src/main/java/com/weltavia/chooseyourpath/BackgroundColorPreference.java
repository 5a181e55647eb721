/*
 * Shows an int setting as a seek bar with a title, a summary and a percentage label, in place of
 * the usual preference row. Each move is snapped to the step size and offered to the change
 * listener. A rejected move puts the bar back at the last accepted value, and the value is saved
 * only when the finger lifts. oldValue carries the stored value, minus the offset, from
 * onSetInitialValue into the bar that onCreateView builds. mprogress carries the last accepted
 * value into onStopTrackingTouch.
 */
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

public class BackgroundColorPreference extends Preference implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Static, so every instance shares them: maximum is the bar's top and the clamp bound,
	 * interval the step, and difference an offset added for display and storage and taken off on
	 * load.
	 */
	public static int maximum = 100;
	public static int interval = 1;
	public static int difference = 0;

	/**
	 * Last accepted progress; it seeds the bar and is restored when the change listener refuses a
	 * move.
	 */
	private float oldValue = 0;
    float mHorQuotient;
    float mVertQuotient;

	// Displays the current progress
	private TextView monitorBox;
	private int mprogress;
	int mSecondaryColor;

	public BackgroundColorPreference(Context context) {
		super(context);
	}

	public BackgroundColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
        // resolveAttribute with resolveRefs true fills resourceId from the theme's secondary text
        // color.
        this.mSecondaryColor = this.getContext().getResources().getColor(tv.resourceId);
	}

	public BackgroundColorPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The custom layout is what is returned; the default preference layout is inflated only so
		// its title and summary colors can be copied and the row matches the theme.
		LinearLayout ll = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.defseekbarpref, null);
        View mainview = LayoutInflater.from(getContext()).inflate(getLayoutResource(), null);
        
		TextView title = (TextView) ll.findViewById(R.id.seekbarpreftitle);
		TextView colortext = (TextView) mainview.findViewById(android.R.id.title);
		title.setText(getTitle());
		title.setTextColor(colortext.getCurrentTextColor());

		monitorBox = (TextView) ll.findViewById(R.id.seekbarprefvalue);
		monitorBox.setTextColor(colortext.getCurrentTextColor());
		TextView summary = (TextView) ll.findViewById(R.id.seekbarprefsummary);
		colortext = (TextView) mainview.findViewById(android.R.id.summary);
		summary.setText(getSummary());
		summary.setTextColor(colortext.getCurrentTextColor());

		SeekBar sb = (SeekBar) ll.findViewById(R.id.seekbarprefseekbar);
		sb.setMax(maximum);
		// The float cast is exact here, since oldValue is only ever assigned from ints.
		sb.setProgress((int) oldValue);
		mprogress = (int) oldValue;
		sb.setOnSeekBarChangeListener(this);
		monitorBox.setText(Integer.toString(sb.getProgress() + difference)
				+ "%");
		return ll;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Rounds to the nearest multiple of interval, e.g. interval 5: 12 gives 2.4, then 2, then
		// 10, while 13 gives 2.6, then 3, then 15; with interval 1 nothing changes.
		progress = Math.round(((float) progress) / interval) * interval;

		if (!callChangeListener(progress)) {
			seekBar.setProgress((int) oldValue);
			return;
		}

		// When snapping changed the value, this fires the callback again with an already-snapped
		// value, which then passes through unchanged.
		seekBar.setProgress(progress);
		oldValue = progress;
		monitorBox.setText(Integer.toString(progress + difference) + "%");

		mprogress = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// not used
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saving only on release avoids one write per drag step; notifyChanged asks the list to
		// redraw the row.
		updatePreference(mprogress);
		notifyChanged();

	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {

		// The XML default, or 0 if absent, is clamped and snapped before use.
		int dValue = a.getInt(index, 0);
		return validateValue(dValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		// A stored value is read back (0 if none); otherwise the default is saved at once. Taking
		// off difference undoes the offset that updatePreference adds.
		int temp = restoreValue ? getPersistedInt(0) : (Integer) defaultValue;
		if (!restoreValue)
			persistInt(temp);
		oldValue = temp - difference;
	}

	/**
	 * Clamps into 0..maximum first and only then snaps, e.g. 150 gives 100, -3 gives 0, and with
	 * interval 5, 7 gives 1.4, then 1, then 5.
	 */
	private int validateValue(int value) {
		if (value > maximum)
			value = maximum;
		else if (value < 0)
			value = 0;
		else if (value % interval != 0)
			value = Math.round(((float) value) / interval) * interval;

		return value;
	}

	private void updatePreference(int newValue) {
		SharedPreferences.Editor editor = getEditor();
		// Saves offset plus progress; with difference 0, progress 40 is stored as 40.
		editor.putInt(getKey(), (difference) + newValue);
		editor.commit();
	}

}
