/*
 * Checks what CYOAMain shows and changes when it starts under Robolectric. Each test first sets up
 * story folders, storage or preferences, then starts the activity with setupActivity. It then
 * checks the list entries, the latest dialog or the default shared preferences.
 */
package com.weltavia.chooseyourpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoryListTest extends StoryTestSupport
{
	@Test
	public void listsBundledStoriesThenOwnStoriesThenCreateEntry() throws Exception
	{
		// The folder is written before the activity is set up, so it already exists when the list
		// is first filled.
		writeOwnStory("Night Train", "<text>All aboard.</text>", "Ada Pike");
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		// With an own story present, the last entry reads "Create Another" rather than "Create
		// Your Own".
		assertEquals(Arrays.asList(FOX_LISTED, LIGHTHOUSE_LISTED, "Night Train\nBy: Ada Pike", CREATE_ANOTHER),
			Arrays.asList(listTitles(main)));
	}

	@Test
	public void withoutAStoryFolderTheCreateYourOwnEntryEndsTheList() throws Exception
	{
		// mountStorage only mounts storage and creates no ChooseYourPath folder, so no own stories
		// exist here.
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		assertEquals(Arrays.asList(FOX_LISTED, LIGHTHOUSE_LISTED, CREATE_YOUR_OWN), Arrays.asList(listTitles(main)));

		// a storage root that cannot be listed
		ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", "root").toPath());
		// createTempFile makes a regular file, so no story folder can exist beneath this root; the
		// list must still end with the create entry.
		main = Robolectric.setupActivity(CYOAMain.class);
		assertEquals(Arrays.asList(FOX_LISTED, LIGHTHOUSE_LISTED, CREATE_YOUR_OWN), Arrays.asList(listTitles(main)));
	}

	@Test
	public void welcomeShowsOnTheFirstStartOnly()
	{
		Robolectric.setupActivity(CYOAMain.class);
		assertNotNull(ShadowDialog.getLatestDialog());
		// Clears the recorded dialog so the next check sees only what the second start shows.
		ShadowDialog.reset();
		Robolectric.setupActivity(CYOAMain.class);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void oldColourSettingsMoveToLightnessOnce()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the values are stored before the activity reads them.
		prefs.edit().putString("textcolorpref", "204").putString("backgroundcolorpref", "255").commit();
		Robolectric.setupActivity(CYOAMain.class);
		// Each asserted value is the old value as a percentage of 255: 204 gives 80, and 255 gives
		// 100.
		assertEquals(80, prefs.getInt("textlightnesspref", -1));
		assertEquals(100, prefs.getInt("backgroundlightnesspref", -1));
		// Removing the old keys leaves nothing to move on a later start.
		assertFalse(prefs.contains("textcolorpref") || prefs.contains("backgroundcolorpref"));
	}
}
