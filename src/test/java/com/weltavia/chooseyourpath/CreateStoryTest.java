/*
 * Drives the story creator under Robolectric. A helper opens the creator from the last entry of
 * the story list and fills in title and author. Each test then presses one of the creator's two
 * buttons and checks the toast, the files under storyRoot and what starts next. The refusal test
 * runs four failure cases in a row on one storage root, so each later case relies on the earlier
 * ones having written nothing.
 */
package com.weltavia.chooseyourpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateStoryTest extends StoryTestSupport
{
	private CYOACreator openCreator(CYOAMain main, String title, String author)
	{
		String[] titles = listTitles(main);
		// The last list entry is taken to be the one that opens the creator. Its label may have a
		// second line, so only the text before the first newline is tapped.
		tapEntry(main, titles[titles.length - 1].split("\n")[0]);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CYOACreator.class.getName(), intent.getComponent().getClassName());
		// The creator is built from the very intent the list started, so any extras the list put
		// on it reach the creator.
		CYOACreator creator = Robolectric.buildActivity(CYOACreator.class, intent).setup().get();
		((TextView) creator.findViewById(R.id.titleedittext)).setText(title);
		((TextView) creator.findViewById(R.id.authoredittext)).setText(author);
		return creator;
	}

	@Test
	public void createdStoryIsListedAndReadable()
	{
		ActivityController<CYOAMain> list = Robolectric.buildActivity(CYOAMain.class).setup();
		CYOACreator creator = openCreator(list.get(), "Cave Dive", "Lin Roe");
		// The list goes to the background while the creator is in front; the later
		// restart().resume() checks that the list shows the new story once it is back in front.
		list.pause().stop();
		creator.findViewById(R.id.creatorbutton).performClick();

		assertEquals("Story \"Cave Dive\" created!", ShadowToast.getTextOfLatestToast());
		assertTrue(creator.isFinishing());
		// The create button writes the template pages, template.txt among them, into a folder
		// named after the title.
		assertArrayEquals(new String[] {"The Store.txt", "author.txt", "main.txt", "page2.txt", "template.txt"},
			sorted(new File(storyRoot, "Cave Dive").list()));

		list.restart().resume();
		// The entry joins title and author with a newline and a "By:" prefix; index 2 means two
		// entries come before it here.
		assertEquals("Cave Dive\nBy: Lin Roe", listTitles(list.get())[2]);
		CYOAViewer viewer = openFromList(list.get(), "Cave Dive");
		choose(viewer, "Turn to the second page");
		assertTrue(pageText(viewer).contains("This is page2.txt."));
	}

	@Test
	public void createAndVisitLeavesOutTheTemplateAndOpensTheGuide()
	{
		CYOACreator creator = openCreator(Robolectric.setupActivity(CYOAMain.class), "Sky Ship", "Bo");
		// The visit button writes the story without template.txt, then starts a view intent for
		// the writing guide.
		creator.findViewById(R.id.creatorvisitbutton).performClick();

		assertTrue(new File(storyRoot, "Sky Ship/The Store.txt").isFile());
		assertFalse(new File(storyRoot, "Sky Ship/template.txt").exists());
		Intent guide = shadowOf(creator).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		assertEquals("http://www.blog.example/2011/03/writing-your-own-choose-your-own.html", guide.getDataString());
	}

	@Test
	public void refusalsWriteNothing() throws Exception
	{
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		// An empty title is refused before anything is made, so even the story root stays absent.
		openCreator(main, "", "Bo").findViewById(R.id.creatorbutton).performClick();
		assertEquals("I need a story title from you!", ShadowToast.getTextOfLatestToast());
		assertFalse(storyRoot.exists());

		File existing = writeOwnStory("Old Tale", "<text>Mine.</text>", "Me");
		main = Robolectric.setupActivity(CYOAMain.class);
		openCreator(main, "Old Tale", "Bo").findViewById(R.id.creatorvisitbutton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Story directory creation error."));
		assertArrayEquals(new String[] {"author.txt", "main.txt"}, sorted(existing.list()));

		CYOACreator creator = openCreator(main, "New Tale", "Bo");
		// A plain temporary file standing where the storage directory should be makes directory
		// creation fail, and both buttons must report the same toast.
		ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", "root").toPath());
		for (int button : new int[] {R.id.creatorbutton, R.id.creatorvisitbutton})
		{
			creator.findViewById(button).performClick();
			assertEquals("Directory creation error. Unknown problem. (USB storage on?)", ShadowToast.getTextOfLatestToast());
		}

		// With storage reported as removed, the creator stops before writing, and no folder
		// appears.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		creator.findViewById(R.id.creatorbutton).performClick();
		assertEquals("External storage not available right now (USB storage on?)", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(storyRoot, "New Tale").exists());
	}
}
