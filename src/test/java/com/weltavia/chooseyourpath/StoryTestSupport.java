package com.weltavia.chooseyourpath;

import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/** Mounted external storage and the list's entries, for the tests that drive the app. */
public abstract class StoryTestSupport
{
	static final String LIGHTHOUSE_LISTED = "The Lighthouse Keeper\nBy: Mara Quill";
	static final String FOX_LISTED = "The Clockwork Fox\nBy: Ned Harrow";
	static final String CREATE_YOUR_OWN = "Create Your Own Story!\nIt's really simple! Click here to get started.";
	static final String CREATE_ANOTHER = "Create Another Story!\nIt's really simple! Click here to get started.";

	File storyRoot;

	@Before
	public void mountStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storyRoot = new File(Environment.getExternalStorageDirectory(), "ChooseYourPath");
	}

	File writeOwnStory(String title, String mainPage, String author) throws IOException
	{
		File folder = new File(storyRoot, title);
		write(new File(folder, "main.txt"), mainPage);
		write(new File(folder, "author.txt"), author);
		return folder;
	}

	static void write(File file, String text) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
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
}
