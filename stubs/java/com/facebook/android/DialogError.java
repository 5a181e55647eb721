package com.facebook.android;

/** Stand-in for the Facebook SDK's dialog error (sign-in is not rebuilt here). */
public class DialogError extends Throwable
{
	public DialogError(String message)
	{
		super(message);
	}
}
