package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's session object; Facebook's sign-in and wall cannot be had here.
 * authorize() completes at once with a fresh token valid for an hour; dialog() "posts" by
 * answering with a new post_id while the session is valid with a token it issued, and reports
 * FacebookError("Error") (a token that is no longer accepted) otherwise.
 */
public class Facebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final long TOKEN_LIFETIME = 60 * 60 * 1000L;
	private static final Set<String> ISSUED = new HashSet<String>();

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		mAccessToken = mAppId + "-" + UUID.randomUUID();
		mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
		ISSUED.add(mAccessToken);
		listener.onComplete(new Bundle());
	}

	/**
	 * Does nothing here, since authorize() completes at once; in the SDK it finishes single
	 * sign-on from the activity result.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	public boolean isSessionValid()
	{
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
	{
		if (!isSessionValid() || !ISSUED.contains(mAccessToken))
		{
			listener.onFacebookError(new FacebookError("Error"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", UUID.randomUUID().toString());
		listener.onComplete(values);
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void setAccessToken(String token)
	{
		mAccessToken = token;
	}

	public long getAccessExpires()
	{
		return mAccessExpires;
	}

	public void setAccessExpires(long time)
	{
		mAccessExpires = time;
	}
}
