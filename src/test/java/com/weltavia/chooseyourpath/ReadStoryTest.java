/*
 * Reads stories through the viewer under Robolectric: bundled and own stories, links to other
 * pages and to in-page markers, error pages, hint toasts, menu items and ads. Each test opens a
 * viewer by tapping a title in the story list, then follows choices by their labels and checks the
 * page text and the labels offered. Own stories are written under storyRoot before the list is set
 * up, so they appear as entries. A list keeps the entries it already built even after the files
 * vanish, and the missing-pages test relies on this.
 */
package com.weltavia.chooseyourpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.admob.android.ads.AdView;

import java.time.Duration;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadStoryTest extends StoryTestSupport
{
	@Test
	public void bundledStoryReadsThroughPagesAndMarkersAndKeepsItsBookmark()
	{
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		CYOAViewer viewer = openFromList(main, "The Lighthouse Keeper");
		assertTrue(pageText(viewer).contains("The storm has blown out the lamp"));
		assertEquals(Arrays.asList("Climb the tower and light the lamp", "Run down to the shore"), choices(viewer));

		choose(viewer, "Climb the tower and light the lamp");
		assertTrue(pageText(viewer).contains("Two hundred steps"));
		choose(viewer, "Watch the sea");
		assertTrue(pageText(viewer).contains("You have kept the light."));
		assertEquals(Collections.emptyList(), choices(viewer));
		// A page with no choices leaves the choice list empty and shows the restart hint as a
		// toast.
		assertEquals("Press menu and select \"Restart\" to go back to the beginning.", ShadowToast.getTextOfLatestToast());

		shadowOf(viewer).clickMenuItem(R.id.storylist);
		assertTrue(viewer.isFinishing());

		// Opening the same story again lands on the last page read, so the bookmark survived
		// leaving through the story list item.
		CYOAViewer again = openFromList(main, "The Lighthouse Keeper");
		assertTrue(pageText(again).contains("You have kept the light."));
		shadowOf(again).clickMenuItem(R.id.restart);
		// Restart asks for confirmation; idle() and finishLoading let the first page load again
		// before it is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		finishLoading(again);
		assertTrue(pageText(again).contains("The storm has blown out the lamp"));
	}

	@Test
	public void ownStoryFindsPageFilesIgnoringCase() throws Exception
	{
		// The choice names Carriage.txt while the file on disk is carriage.txt, so the link
		// resolves only if page lookup ignores case.
		writeOwnStory("Night Train", "<text>The platform is empty.</text><choice Carriage.txt>Board the train</choice>", "Ada Pike");
		// The second page links to a marker within itself: the choice target has no .txt, and the
		// text after the matching marker is what shows.
		write(new java.io.File(storyRoot, "Night Train/carriage.txt"),
			"<text>The carriage rattles.</text><choice dining>Walk to the dining car</choice><marker dining><text>Soup is served.</text>");
		CYOAViewer viewer = openFromList(Robolectric.setupActivity(CYOAMain.class), "Night Train");
		assertTrue(pageText(viewer).contains("The platform is empty."));
		choose(viewer, "Board the train");
		assertTrue(pageText(viewer).contains("The carriage rattles."));
		choose(viewer, "Walk to the dining car");
		assertTrue(pageText(viewer).contains("Soup is served."));
	}

	@Test
	public void missingPagesAndMarkersLeadBackToTheStart() throws Exception
	{
		// One link names a page that does not exist, the other a marker that does not exist. Each
		// leads to its own error page, whose only choice returns to the first page.
		writeOwnStory("Broken", "<text>Start here.</text><choice nowhere.txt>Lost page</choice><choice nomarker>Lost marker</choice>", "");
		CYOAViewer viewer = openFromList(Robolectric.setupActivity(CYOAMain.class), "Broken");
		choose(viewer, "Lost page");
		assertTrue(pageText(viewer).contains("Error in story (invalid file name?)"));
		assertEquals(Collections.singletonList("Back to start"), choices(viewer));
		choose(viewer, "Back to start");
		assertTrue(pageText(viewer).contains("Start here."));
		choose(viewer, "Lost marker");
		assertTrue(pageText(viewer).contains("Error in story (invalid marker?)"));
		choose(viewer, "Back to start");
		assertTrue(pageText(viewer).contains("Start here."));

		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		// Deleting the stories after the list was built leaves even the first page missing, so
		// opening the story shows the file-name error.
		FileUtils.deleteDirectory(storyRoot);
		assertTrue(pageText(openFromList(main, "Broken")).contains("Error in story (invalid file name?)"));
	}

	@Test
	public void unclosedChoicesShowTheErrorPage() throws Exception
	{
		// One page never closes its choice; the other breaks off inside the opening tag. Each gets
		// its own error text.
		writeOwnStory("Unclosed", "<text>Start here.</text><choice main.txt>Never closed", "");
		writeOwnStory("Cut", "<text>Start here.</text><choice main.txt", "");
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		CYOAViewer viewer = openFromList(main, "Unclosed");
		assertTrue(pageText(viewer).contains("Error: Missing &lt/choice&gt"));
		assertEquals(Collections.singletonList("Back to start"), choices(viewer));
		assertTrue(pageText(openFromList(main, "Cut")).contains("Error: Missing &gt"));
	}

	@Test
	public void theRedditStoryOpensOnlyAfterItsNotice() throws Exception
	{
		writeOwnStory("The Reddit Adventure", "<text>Hello.</text>", "Reddit");
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		// Tapping this title shows a notice dialog and starts nothing. Only its positive button,
		// after idle(), starts the viewer with the SD extra true.
		tapEntry(main, "The Reddit Adventure");
		assertNull(shadowOf(main).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(CYOAViewer.class.getName(), viewer.getComponent().getClassName());
		assertTrue(viewer.getBooleanExtra("SD", false));
	}

	@Test
	public void hintToastsFollowTheirCounters() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		openFromList(main, "The Clockwork Fox");
		assertEquals("Press menu and select \"Settings\" to customize your reading experience!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, prefs.getInt("StoryToastLimiter", -1));

		writeOwnStory("Night Train", "<text>All aboard.</text><choice main.txt>Again</choice>", "Ada Pike");
		// Own stories use a separate counter. At 3 the share hint shows. At 9 no toast shows and
		// the counter is written back as 0. ShadowToast.reset() limits each check to that one
		// opening.
		prefs.edit().putInt("SDToastLimiter", 3).commit();
		ShadowToast.reset();
		openFromList(Robolectric.setupActivity(CYOAMain.class), "Night Train");
		assertEquals("Press menu and select \"Share Story\" to easily share your story with your friends!", ShadowToast.getTextOfLatestToast());
		prefs.edit().putInt("SDToastLimiter", 9).commit();
		ShadowToast.reset();
		openFromList(Robolectric.setupActivity(CYOAMain.class), "Night Train");
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(0, prefs.getInt("SDToastLimiter", -1));
	}

	@Test
	public void viewerMenuShowsTheBackNoticeAndOpensSettings()
	{
		CYOAViewer viewer = openFromList(Robolectric.setupActivity(CYOAMain.class), "The Clockwork Fox");
		shadowOf(viewer).clickMenuItem(R.id.back);
		// The back menu item shows a notice dialog instead of leaving; only the start of its
		// message is matched.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sam and I really appreciate your interest!"));
		shadowOf(viewer).clickMenuItem(R.id.settings);
		assertEquals(CYOASettings.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void freeVersionShowsAdsOnTheListAndInLaterPages()
	{
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		assertTrue(main.findViewById(R.id.ad).isShown());
		CYOAViewer viewer = openFromList(main, "The Clockwork Fox");
		// Moving the main looper an hour ahead runs any delayed tasks before the next choice,
		// after which the new page's first view is an ad view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		choose(viewer, "Step into the shop");
		assertTrue(shownPage(viewer).get(0) instanceof AdView);
	}
}
