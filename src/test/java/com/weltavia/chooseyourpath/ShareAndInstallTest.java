/*
 * Exercises sharing an own story and installing shared packages. A separate server process is
 * started once for the whole class. Sharing writes a .cyp archive inside the story folder and
 * uploads it, caching the full and short links in preferences keyed by title. The install test
 * later fetches that upload by name. Installing goes through CYPInstallerActivity, reached either
 * by a LOAD_CYP action naming a story or by a view intent on a file. The install confirms with a
 * dialog and finishes by reopening the story list. Sharing and installing complete asynchronously,
 * so the tests poll with await.
 */
package com.weltavia.chooseyourpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareAndInstallTest extends StoryTestSupport
{
	private static Process server;
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		// Runs the server class in a second JVM from the same Java home, passing it a keystore
		// file and a second argument. Merging stderr into stdout makes any startup error the line
		// compared with "ready".
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
			"stubserver.StoryServer", "stubs/standin.p12", "standin").redirectErrorStream(true).start();
		// readLine blocks until the server prints its first line, so no test runs before it
		// reports ready.
		assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
	}

	@AfterClass
	public static void stopStandIn() throws Exception
	{
		server.destroy();
		// waitFor lets the process end before the class is done.
		server.waitFor();
	}

	private CYOAViewer shareNightTrain() throws Exception
	{
		File folder = writeOwnStory("Night Train", "<text>The platform is empty.</text><choice carriage.txt>Board</choice>", "Ada Pike");
		write(new File(folder, "carriage.txt"), "<text>The carriage rattles.</text>");
		for (File f : folder.listFiles())
		{
			// Backdating every story file by a minute keeps the archive written later newer than
			// its sources, even after the first test moves the archive back one second.
			f.setLastModified(System.currentTimeMillis() - 60000);
		}
		CYOAViewer viewer = openFromList(Robolectric.setupActivity(CYOAMain.class), "Night Train");
		shadowOf(viewer).clickMenuItem(R.id.sharestory);
		// Sharing finishes in the background, so this polls until the dialog with that title
		// appears.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& "Share story via...".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return viewer;
	}

	@Test
	public void sharesAnOwnStoryAndReusesItsLinks() throws Exception
	{
		CYOAViewer viewer = shareNightTrain();
		String link = "http://downloads.example/stories/Night%20Train.cyp";
		// The uploaded archive holds exactly the three story files; the names are sorted, so entry
		// order is not checked.
		assertEquals(Arrays.asList("author.txt", "carriage.txt", "main.txt"), entries(new URL(link)));
		String shortLink = prefs.getString("Night Train_last_share_story_shorturl", null);
		assertEquals(link, prefs.getString("Night Train_last_share_story_url", null));
		assertTrue(shortLink.startsWith("http://short.example/"));

		ShadowAlertDialog share = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 0 is email, 1 is FacebookActivity and 2 is other apps. The email and other intents
		// arrive wrapped in the chooser's EXTRA_INTENT.
		share.clickOnItem(0);
		Intent email = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Check out this cool story I wrote!", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("\"Night Train\""));
		share.clickOnItem(1);
		Intent facebook = shadowOf(viewer).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
		assertTrue(facebook.getStringExtra("postmessage").endsWith("\n" + shortLink));
		share.clickOnItem(2);
		Intent other = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).endsWith(shortLink.substring(7)));

		File pack = new File(storyRoot, "Night Train/Night Train.cyp");
		// A second share must leave the archive's timestamp and the cached short link alone, so a
		// still-newer archive and the stored links are reused rather than rebuilt.
		pack.setLastModified(pack.lastModified() - 1000);
		long packed = pack.lastModified();
		// Reset so that the wait below sees only the dialog from the second share.
		ShadowAlertDialog.reset();
		shadowOf(viewer).clickMenuItem(R.id.sharestory);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(packed, pack.lastModified());
		assertEquals(shortLink, prefs.getString("Night Train_last_share_story_shorturl", null));
	}

	@Test
	public void installsASharedStoryByNameIntoAnEmptyFolder() throws Exception
	{
		shareNightTrain();
		// With the stories and all preferences wiped, the server copy is the only source, and the
		// cached links must be stored again.
		FileUtils.deleteDirectory(storyRoot);
		storyRoot.mkdirs();
		prefs.edit().clear().commit();

		CYPInstallerActivity installer = install(new Intent("com.weltavia.chooseyourpath.LOAD_CYP").putExtra("story", "Night Train.cyp"),
			"Would you like to install the story \"Night Train\"?");
		assertEquals("Story successfully installed.", ShadowToast.getTextOfLatestToast());
		// The installed folder keeps the downloaded archive and gains not.aut beside the story
		// files.
		assertArrayEquals(new String[] {"Night Train.cyp", "author.txt", "carriage.txt", "main.txt", "not.aut"}, sorted(new File(storyRoot, "Night Train").list()));
		assertEquals("http://downloads.example/stories/Night%20Train.cyp", prefs.getString("Night Train_last_share_story_url", null));
		assertTrue(prefs.getString("Night Train_last_share_story_shorturl", "").startsWith("http://short.example/"));
		assertBackToTheList(installer, "Night Train");
	}

	@Test
	public void installsAPackageFile() throws Exception
	{
		File download = new File(Environment.getExternalStorageDirectory(), "Download/Harbour.cyp");
		download.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(download)))
		{
			zip.putNextEntry(new ZipEntry("main.txt"));
			zip.write("<text>Gulls circle the harbour.</text>".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("author.txt"));
			zip.write("Cal Wren".getBytes("UTF-8"));
			// An empty directory entry and a nested file make the install create both folders.
			zip.putNextEntry(new ZipEntry("sounds/"));
			zip.putNextEntry(new ZipEntry("images/quay.png"));
			zip.write(new byte[] {1, 2, 3});
		}
		CYPInstallerActivity installer = install(new Intent(Intent.ACTION_VIEW, Uri.fromFile(download)),
			"Would you like to install the story \"Harbour\"?");
		assertEquals("Story successfully installed.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {"author.txt", "images", "main.txt", "not.aut", "sounds"}, sorted(new File(storyRoot, "Harbour").list()));
		assertEquals(3, new File(storyRoot, "Harbour/images/quay.png").length());
		// Installing from a file elsewhere does not copy the archive into storyRoot.
		assertFalse(new File(storyRoot, "Harbour.cyp").exists());
		assertBackToTheList(installer, "Harbour");
	}

	@Test
	public void aPackageThatCannotBeHadEndsWithTheFailureToast() throws Exception
	{
		// No such package can be fetched, so the install ends with the failure toast and leaves no
		// folder.
		install(new Intent("com.weltavia.chooseyourpath.LOAD_CYP").putExtra("story", "Nowhere.cyp"), "Would you like to install the story \"Nowhere\"?");
		assertEquals("Problem installing story.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(storyRoot, "Nowhere").exists());
	}

	private CYPInstallerActivity install(Intent intent, String prompt) throws InterruptedException
	{
		// Resolving through the package manager checks that the manifest routes this intent to the
		// installer.
		assertEquals(CYPInstallerActivity.class.getName(),
			RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		CYPInstallerActivity installer = Robolectric.buildActivity(CYPInstallerActivity.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(prompt, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The install completes asynchronously; the installer finishes itself when it is done.
		await(installer::isFinishing);
		return installer;
	}

	private void assertBackToTheList(CYPInstallerActivity installer, String title)
	{
		Intent back = shadowOf(installer).getNextStartedActivity();
		assertEquals(CYOAMain.class.getName(), back.getComponent().getClassName());
		CYOAViewer viewer = openFromList(Robolectric.buildActivity(CYOAMain.class, back).setup().get(), title);
		// The list reached after installing opens the new story with sdmode set.
		assertTrue(viewer.sdmode);
	}

	private static List<String> entries(URL zip) throws Exception
	{
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(zip.openStream()))
		{
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
			{
				names.add(e.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each round so
		// that work posted back to it runs.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
