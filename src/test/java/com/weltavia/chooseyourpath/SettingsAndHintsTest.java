/*
 * Checks that values set on the settings screen reach the viewer. It also checks that the list's
 * two top buttons show hint bubbles driven by the ButtonPopupLimiter counter. Seek-bar settings
 * are changed by calling each preference's stop-tracking callback with its bar, as a finished drag
 * would; the full-screen switch is changed by clicking its list row. Hints are raised by drawing
 * the buttons onto a bitmap canvas. The counter changes during that draw, and the popup then
 * showing is read back from the application shadow.
 */
package com.weltavia.chooseyourpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHintsTest extends StoryTestSupport
{
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void settingsChosenOnTheSettingsScreenReachTheViewer()
	{
		// Values are stored before the screen opens, so the bars start from them; releasing a bar
		// untouched must write the same values back.
		prefs.edit().putInt("fontsize", 20).putInt("textlightnesspref", 55).putInt("backgroundlightnesspref", 30).putInt("pagespeed", 900).commit();
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		shadowOf(main).clickMenuItem(R.id.settings);
		CYOASettings settings = Robolectric.buildActivity(CYOASettings.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// a bar touched and let go without moving keeps its stored value
		for (String key : new String[] {"fontsize", "textlightnesspref", "backgroundlightnesspref", "pagespeed"})
		{
			((SeekBar.OnSeekBarChangeListener) settings.findPreference(key)).onStopTrackingTouch(bar(settings, key));
		}
		assertEquals(Arrays.asList(20, 55, 30, 900), Arrays.asList(prefs.getInt("fontsize", -1),
			prefs.getInt("textlightnesspref", -1), prefs.getInt("backgroundlightnesspref", -1), prefs.getInt("pagespeed", -1)));

		// Sliding the font bar to 20 stores 28, so the stored size is the bar position plus 8. The
		// speed bar at 1000 stores 1000 unchanged.
		slide(settings, "fontsize", 20);
		slide(settings, "pagespeed", 1000);
		ListView list = settings.getListView();
		// The list is scanned for the row whose key is fullscreen, and clicking that row turns the
		// switch on.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if ("fullscreen".equals(((Preference) list.getAdapter().getItem(i)).getKey()))
			{
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		assertEquals(28, prefs.getInt("fontsize", -1));
		assertEquals(1000, prefs.getInt("pagespeed", -1));
		assertTrue(prefs.getBoolean("fullscreen", false));

		CYOAViewer viewer = openFromList(main, "The Clockwork Fox");
		// The viewer applies all three: font size, pagespeed as the page-in animation duration,
		// and the full-screen window flag.
		assertEquals(28, viewer.mFontSize);
		assertEquals(1000, viewer.mAnimIn.getDuration());
		assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	private static void slide(CYOASettings settings, String key, int position)
	{
		SeekBar bar = bar(settings, key);
		bar.setProgress(position);
		((SeekBar.OnSeekBarChangeListener) settings.findPreference(key)).onStopTrackingTouch(bar);
	}

	private static SeekBar bar(CYOASettings settings, String key)
	{
		// With no view to reuse, getView builds a fresh row, so the bar handed to the listener
		// carries only the progress set on it here.
		View row = settings.findPreference(key).getView(null, settings.getListView());
		return (SeekBar) row.findViewById(R.id.seekbarprefseekbar);
	}

	@Test
	public void shareHintShowsAtTenAndResetsTheCounter()
	{
		// Starting from 9, one draw shows the share hint and stores 0.
		prefs.edit().putInt("ButtonPopupLimiter", 9).commit();
		ActivityController<CYOAMain> controller = Robolectric.buildActivity(CYOAMain.class).setup();
		PopupWindow hint = drawButtons(controller.get());
		assertEquals("Tap this button to let your friends know about Choose Your Path!",
			((TextView) hint.getContentView().findViewById(R.id.message)).getText().toString());
		assertEquals(0, prefs.getInt("ButtonPopupLimiter", -1));

		// Destroying the list activity must also close the bubble.
		controller.pause().stop().destroy();
		assertFalse(hint.isShowing());
	}

	@Test
	public void feedbackHintShowsAtExactlyFiveOnly()
	{
		// Starting from 4, a draw shows the feedback hint and stores 5. Drawing again still
		// returns that same bubble, and it is still showing.
		prefs.edit().putInt("ButtonPopupLimiter", 4).commit();
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		PopupWindow hint = drawButtons(main);
		assertTrue(((TextView) hint.getContentView().findViewById(R.id.message)).getText().toString().startsWith("Tap this button to send us your thoughts"));
		assertEquals(5, prefs.getInt("ButtonPopupLimiter", -1));
		assertSame(hint, drawButtons(main));

		// At 6, with the old bubble closed, a fresh list shows no hint, so 6 does not bring the
		// feedback hint back.
		prefs.edit().putInt("ButtonPopupLimiter", 6).commit();
		hint.dismiss();
		assertNull(drawButtons(Robolectric.setupActivity(CYOAMain.class)));
	}

	/** Draws the two top buttons as the host's renderer would; returns the hint then showing. */
	private static PopupWindow drawButtons(CYOAMain main)
	{
		// The canvas size does not matter; the buttons only need a draw pass.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		main.findViewById(R.id.TopShareButton).draw(canvas);
		main.findViewById(R.id.TopFeedbackButton).draw(canvas);
		idle();
		PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Only a popup still showing counts; null means no hint is up.
		return latest != null && latest.isShowing() ? latest : null;
	}
}
