/*
 * Shared helpers drive CYOAMain and CYOAViewer from tests. mountStorage runs before each test and
 * sets storyRoot, which writeOwnStory fills with story folders. The list helpers read and tap
 * entries by their displayed text, and openFromList turns the intent started by the tap into a
 * running viewer. After the viewer starts, and after each choose click, finishLoading marks new
 * WebViews loaded, runs queued main-looper work and ends any slide-in.
 */
package com.weltavia.chooseyourpath;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Mounted external storage, the list's entries and the viewer's pages, for the tests that drive
 * the app. Under Robolectric WebViews never finish loading and ViewFlipper (ShadowViewAnimator)
 * flips without sliding, so the tests play the host's part: each page's WebViews report progress
 * 100, and a started slide-in runs to its end.
 */
public abstract class StoryTestSupport
{
	/**
	 * Expected entry texts: a title, a newline, then the byline or the prompt line.
	 */
	static final String LIGHTHOUSE_LISTED = "The Lighthouse Keeper\nBy: Mara Quill";
	static final String FOX_LISTED = "The Clockwork Fox\nBy: Ned Harrow";
	static final String CREATE_YOUR_OWN = "Create Your Own Story!\nIt's really simple! Click here to get started.";
	static final String CREATE_ANOTHER = "Create Another Story!\nIt's really simple! Click here to get started.";

	/**
	 * Set again before each test; it is not updated if a test later changes the storage directory.
	 */
	File storyRoot;

	@Before
	public void mountStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The root follows whatever directory Environment reports at this moment.
		storyRoot = new File(Environment.getExternalStorageDirectory(), "ChooseYourPath");
	}

	/**
	 * Creates title/main.txt and title/author.txt under storyRoot and returns the title folder.
	 */
	File writeOwnStory(String title, String mainPage, String author) throws IOException
	{
		File folder = new File(storyRoot, title);
		write(new File(folder, "main.txt"), mainPage);
		write(new File(folder, "author.txt"), author);
		return folder;
	}

	static void write(File file, String text) throws IOException
	{
		// Creates the story folder and root on the first write; for later files in the same folder
		// it finds them already there.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sorts the given array in place and returns that same array.
	 */
	static String[] sorted(String[] names)
	{
		java.util.Arrays.sort(names);
		return names;
	}

	static String[] listTitles(CYOAMain main)
	{
		ListView list = (ListView) main.findViewById(R.id.MainList);
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++)
		{
			titles[i] = list.getAdapter().getItem(i).toString();
		}
		return titles;
	}

	static void tapEntry(CYOAMain main, String title)
	{
		ListView list = (ListView) main.findViewById(R.id.MainList);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Appending the newline stops a title from matching a longer one that starts with it,
			// e.g. "The Fox" against "The Foxes\nBy: ...".
			if (list.getAdapter().getItem(i).toString().startsWith(title + "\n"))
			{
				// Builds the row view so the click carries a real view, position and id.
				View entry = list.getAdapter().getView(i, null, list);
				list.performItemClick(entry, i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		fail("no entry " + title);
	}

	static CYOAViewer openFromList(CYOAMain main, String title)
	{
		tapEntry(main, title);
		// Must follow the tap: getNextStartedActivity hands back the intent the tap started.
		return startViewer(shadowOf(main).getNextStartedActivity());
	}

	static CYOAViewer startViewer(Intent intent)
	{
		CYOAViewer viewer = Robolectric.buildActivity(CYOAViewer.class, intent).setup().get();
		finishLoading(viewer);
		return viewer;
	}

	/**
	 * Identity-based so each WebView object counts once, whatever its equals does; being static,
	 * it keeps its contents between calls.
	 */
	private static final Set<WebView> loaded = Collections.newSetFromMap(new IdentityHashMap<WebView, Boolean>());

	static void finishLoading(CYOAViewer viewer)
	{
		for (int p = 0; p < viewer.vf.getChildCount(); p++)
		{
			for (View v : pageViews((LinearLayout) ((CYOMAScrollView) viewer.vf.getChildAt(p)).getChildAt(0)))
			{
				// add returns false for a WebView seen before, so each one gets progress 100 only
				// once.
				if (v instanceof WebView && loaded.add((WebView) v))
				{
					shadowOf((WebView) v).getWebChromeClient().onProgressChanged((WebView) v, 100);
				}
			}
		}
		// Runs work queued by the progress reports before checking for a running slide-in.
		idle();
		if (viewer.mAnimating)
		{
			long now = android.os.SystemClock.uptimeMillis();
			viewer.mAnimIn.setStartTime(now);
			// Starting at now and sampling at now plus the duration puts the slide-in at its end;
			// for a 300 ms duration, time t is sampled at t + 300.
			viewer.mAnimIn.getTransformation(now + viewer.mAnimIn.getDuration(), new android.view.animation.Transformation());
		}
	}

	static List<View> pageViews(LinearLayout page)
	{
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < page.getChildCount(); i++)
		{
			views.add(page.getChildAt(i));
		}
		return views;
	}

	static List<View> shownPage(CYOAViewer viewer)
	{
		// Child 0 of the current scroll view holds the page's views.
		return pageViews((LinearLayout) ((CYOMAScrollView) viewer.vf.getCurrentView()).getChildAt(0));
	}

	static String pageText(CYOAViewer viewer)
	{
		StringBuilder text = new StringBuilder();
		for (View v : shownPage(viewer))
		{
			if (v instanceof WebView)
			{
				// Joins the HTML last loaded into each WebView, in child order.
				text.append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
			}
		}
		return text.toString();
	}

	static List<String> choices(CYOAViewer viewer)
	{
		List<String> labels = new ArrayList<String>();
		for (View v : shownPage(viewer))
		{
			if (v instanceof CYOMAButton)
			{
				labels.add(((Button) v).getText().toString());
			}
		}
		return labels;
	}

	static void choose(CYOAViewer viewer, String label)
	{
		for (View v : shownPage(viewer))
		{
			if (v instanceof CYOMAButton && ((Button) v).getText().toString().equals(label))
			{
				v.performClick();
				// A choice can add or show a page, so its new WebViews need their loading finished
				// too.
				finishLoading(viewer);
				return;
			}
		}
		fail("no choice " + label + " in " + choices(viewer));
	}

	static void idle()
	{
		// Advances the main looper's clock by two seconds, running every task that falls due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}
}
