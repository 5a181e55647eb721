package com.facebook.android;

/** Stand-in for the Facebook SDK's API error (sign-in is not rebuilt here). */
public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
