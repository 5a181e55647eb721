/*
 * Covers the list screen's outward actions: sharing the app, sending feedback, opening the blog,
 * and posting through FacebookActivity. The share button and the share menu item open the same
 * three-item dialog. Email and other-app picks arrive as chooser intents that wrap the real
 * message. The Facebook tests build FacebookActivity from the intent the dialog started, then
 * follow the token and expiry it keeps in the default preferences across posts.
 */
package com.weltavia.chooseyourpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareAppTest extends StoryTestSupport
{
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static ShadowAlertDialog shareDialog()
	{
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Every share path must show a dialog with this title; the helper fails at once otherwise.
		assertEquals("Share this app via...", dialog.getTitle().toString());
		return dialog;
	}

	private static Intent chosen(CYOAMain main)
	{
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The message itself is the intent wrapped in the chooser's EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareButtonOffersEmailFacebookAndOther()
	{
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		main.findViewById(R.id.TopShareButton).performClick();
		shareDialog().clickOnItem(0);
		Intent email = chosen(main);
		assertEquals("Check out this cool Android app!", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("It's called Choose Your Path"));

		shadowOf(main).clickMenuItem(R.id.share);
		shareDialog().clickOnItem(1);
		Intent facebook = shadowOf(main).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
		assertTrue(facebook.getStringExtra("postmessage").endsWith("clicking here: http://goo.gl/9g13G"));

		// Each pick closes the dialog, so a share is opened again before the next item.
		main.findViewById(R.id.TopShareButton).performClick();
		shareDialog().clickOnItem(2);
		Intent other = chosen(main);
		assertEquals("text/plain", other.getType());
		assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).endsWith("go to goo.gl/9g13G"));

		main.findViewById(R.id.TopShareButton).performClick();
		// Cancelling instead of picking shows the cancelled toast once the looper runs.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals("Cancelled Sharing Process...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackAndBlogOpenMailAndTheBlog()
	{
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		main.findViewById(R.id.TopFeedbackButton).performClick();
		Intent button = chosen(main);
		shadowOf(main).clickMenuItem(R.id.feedback);
		Intent menu = chosen(main);
		// The button and the menu item must build the same feedback mail.
		for (Intent mail : new Intent[] {button, menu})
		{
			assertArrayEquals(new String[] {"feedback@storyapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
			assertEquals("Feedback about Choose Your Path", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		}
		shadowOf(main).clickMenuItem(R.id.bloglink);
		Intent blog = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, blog.getAction());
		assertEquals("http://www.storyapp.example/", blog.getDataString());
	}

	private Intent facebookShare()
	{
		CYOAMain main = Robolectric.setupActivity(CYOAMain.class);
		main.findViewById(R.id.TopShareButton).performClick();
		shareDialog().clickOnItem(1);
		return shadowOf(main).getNextStartedActivity();
	}

	private FacebookActivity post(Intent share)
	{
		// setup() runs the whole post, so the toast and finishing are already in place when it
		// returns.
		FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, share).setup().get();
		assertEquals("Message posted to your facebook wall!", ShadowToast.getTextOfLatestToast());
		assertTrue(facebook.isFinishing());
		return facebook;
	}

	@Test
	public void facebookPostAuthorizesOnceAndKeepsTheToken()
	{
		Intent share = facebookShare();
		post(share);
		String token = prefs.getString("FacebookToken", null);
		assertTrue(prefs.getLong("FacebookTokenExpire", -1) > System.currentTimeMillis());

		post(share);
		// The second post keeps the stored token, so a valid stored token is used without
		// authorizing again.
		assertEquals(token, prefs.getString("FacebookToken", null));
	}

	@Test
	public void aRejectedTokenIsClearedAndAuthorizedAgainAndAnExpiredOneIsNotTried()
	{
		Intent share = facebookShare();
		prefs.edit().putString("FacebookToken", "revoked").putLong("FacebookTokenExpire", System.currentTimeMillis() + 60000).commit();
		// A token that has not expired but gets rejected is replaced, with a fresh future expiry.
		post(share);
		assertNotEquals("revoked", prefs.getString("FacebookToken", "revoked"));
		assertTrue(prefs.getLong("FacebookTokenExpire", -1) > System.currentTimeMillis());

		String expired = prefs.getString("FacebookToken", null);
		// An expiry of 1 ms past the epoch has long passed, so the stored token is skipped and a
		// new one fetched. Only the success toast shows, one toast in all.
		prefs.edit().putLong("FacebookTokenExpire", 1L).commit();
		ShadowToast.reset();
		post(share);
		assertEquals(1, ShadowToast.shownToastCount());
		assertNotEquals(expired, prefs.getString("FacebookToken", null));
	}
}
