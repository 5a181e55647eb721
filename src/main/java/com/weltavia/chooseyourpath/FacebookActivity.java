package com.weltavia.chooseyourpath;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Posts the "postmessage" extra to the user's Facebook wall. A stored token is reused when still
 * valid; otherwise the user authorizes first.
 */
public class FacebookActivity extends Activity {
	
	private final String APP_API_ID = "YOUR_FACEBOOK_APP_ID";
	private String mPostMessage;
	private Facebook mFacebook;
	
	Toast mToast;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Get message from intent extras
        Intent i = getIntent();
        Bundle bi = i.getExtras();
		// A missing message ends the activity before any Facebook work.
		mPostMessage = bi.getString("postmessage");
		//If post message is null, there was a failure during transfer, so return
		if (mPostMessage == null)
		{
			finish();
			return;
		}
		
		// One Toast is reused, so each later message replaces the earlier text.
		mToast = Toast.makeText(this, "Default", Toast.LENGTH_SHORT);
        
        mFacebook = new Facebook(APP_API_ID);
       
        Globals g = Globals.getInstance();
        if (g.GetFacebookToken() != null)
        {
        	//Use saved token and post message
        	mFacebook.setAccessExpires(g.GetFacebookExpire());
        	mFacebook.setAccessToken(g.GetFacebookToken());
        	//Just post to wall, unless the saved token has expired; then authorization below posts
        	if (mFacebook.isSessionValid())
        		PostToWall();
        }

		// This is reached when no token is stored or the stored one is no longer valid.
		// Authorization posts on completion, so only one post is made either way.
		if (!mFacebook.isSessionValid())
		{
			// Authorize takes Activity reference, permissions, and listener
			mFacebook.authorize(this, new String[] {"publish_stream", "offline_access" }, new AuthorizeListener());
		}
	}
	
	//Forces a reauthorization prompt to appear.
	// Used when the stored token is no longer accepted.
	public void Reauthorize()
	{
		mFacebook.authorize(this, new String[] {"publish_stream", "offline_access" }, new AuthorizeListener());
	}
	
	//Sets the passed activity's requested orientation to its current orientation
	public void updateOrientationConfiguration(Activity c)
	{
		// Check current orientation for passed context
		
		if (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
		    //	Set landscape orientation
			c.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);							
		}
		if (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
		    //	Set portrait orientation
			c.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);							
		}
	}
	
	@Override
	//This callback allows the facebook java to respond to dialog calls
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Authorization results must be forwarded here, or the authorize listener is never called.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStart() {
    	super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}	
	
	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
	    //Lock orientation to the current one
		updateOrientationConfiguration(this);
	    super.onResume();
	}
	
	private void PostToWall(){

		try
		{
			final Bundle parameters = new Bundle();
		    parameters.putString("message", mPostMessage);
		    mFacebook.dialog(this, "stream.publish", parameters, new PostToWallListener());
	    }
		catch (Exception e)
		{
	    	e.printStackTrace();
		}

	}
	
	private class AuthorizeListener implements Facebook.DialogListener
	{
		@Override
		public void onCancel() {
			mToast.setText("Facebook share cancelled.");
	    	mToast.show();
			finish();
		}

		@Override
		public void onComplete(Bundle values) {
			// Store the token and its expiration, then post
			Globals g = Globals.getInstance();
	    	// The token and expiry are persisted through Globals so later runs can skip
	    	// authorization.
	    	g.SetFacebookToken(mFacebook.getAccessToken());
	    	g.SetFacebookExpire(mFacebook.getAccessExpires());
        
	    	PostToWall();
		}

		@Override
		public void onError(DialogError e) {
			mToast.setText("Authentication with Facebook failed.");
        	mToast.show();
			finish();
		}
		
		@Override
		public void onFacebookError(FacebookError e) {
			mToast.setText("Authentication with Facebook failed.");
        	mToast.show();
			finish();
		}
	}
	
	private class PostToWallListener implements Facebook.DialogListener {

        @Override
        public void onComplete(Bundle values) {
            // A missing post_id is treated as a cancelled post.
            final String postId = values.getString("post_id");
            if (postId != null) {
            	mToast.setText("Message posted to your facebook wall!");
            } else {
            	mToast.setText("Facebook wall post cancelled.");
            }

        	mToast.show();
        	finish();
        }

        @Override
        public void onFacebookError(FacebookError error) {
        	String errmessage = error.getMessage();
        	// Only the exact message "Error" is treated as a revoked token. The token is cleared,
        	// authorization is asked for again and the activity stays open; other errors finish
        	// it.
        	if (errmessage!=null 
	       	     && errmessage.contentEquals("Error")
	       	   )
	       	 {
	       		//Remove existing token because it is no longer accepted
	       		Globals.getInstance().SetFacebookToken(null);
	       		// Long duration is used for this one message, then restored so later messages stay
	       		// short.
	       		mToast.setDuration(Toast.LENGTH_LONG);
	       		mToast.setText("Failed to post to Facebook wall (App authorization removed?).");
	            mToast.show();
	            mToast.setDuration(Toast.LENGTH_SHORT);
				//Forces a reauthorization to the Facebook API
	            Reauthorize();
	       	}
	       	else
	       	{
		        mToast.setText("Failed to post to Facebook wall.");
		       	mToast.show();		   		
		       	finish();
	       	}
        }

        @Override
        public void onError(DialogError dialogError) {
            mToast.setText("Failed to post to Facebook wall.");
        	mToast.show();
        	finish();
        }

        @Override
        public void onCancel() 
        {
            mToast.setText("Facebook wall post cancelled.");
       		mToast.show();		   		
		       	finish();
        }
    }
}
