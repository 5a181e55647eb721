package com.weltavia.chooseyourpath;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Process-wide singleton holding store flags, pending Flurry parameters and Facebook credentials.
 * SetContext must be called before any Facebook getter or setter, since they read default shared
 * preferences through mContext.
 */
public class Globals {
	
	//Member to hide context from all activities and components
	private Context mContext;
	
	//Flurry Member variables
	private HashMap<String,String> params = null;
	private long lasttime;
	private long curtime;

	//Amazon related stuff
	private boolean isAmazon;
	private boolean paid;
	private boolean showntip;
	
	
	/*
	* Getter and setter access methods for paid flag
	*/
	public boolean getIsPaidVersion()
	{
		return this.paid;
	}
	
	public void setIsPaidVersion(boolean paid)
	{
		this.paid = paid;
	}
	
	/**
	 * Helper method to see if 20 seconds have passed since the last accepted attempt.
	 * Method tracks internal elapsed milliseconds to compare to last attempt.
	 * @return True if at least 20 seconds have passed since the last accepted attempt
	 */
	public boolean TwentySecondsHavePassed()
	{
		//Get current attempt time
		curtime = SystemClock.elapsedRealtime();
		// elapsedRealtime counts sleep and ignores wall-clock changes. Only an accepted call moves
		// lasttime. For example, after acceptance at 100000, a call at 115000 is false and one at
		// 120000 is true.
		if (curtime - lasttime >= 20 * 1000L)
		{
			//If enough time has passed,
			//set lasttime to curtime
			lasttime = curtime;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns a short link to the Choose Your Path store listing.
	 * Interprets whether location lookup should be "amazon" or "market"
	 * based on the Amazon flag.
	 * @return Returns a http link to find Choose Your Path at amazon or market
	 */
	public String GetMarketShortUrl()
	{
		if (isAmazon)
		{
			return "http://goo.gl/Yzy8P";

		}
		else
		{
			return "http://goo.gl/9g13G";
		}
	}

	/**
	 * Returns location of Choose Your Path store listing.
	 * Interprets whether location lookup should be "amazon" or "market"
	 * based on the Amazon flag.
	 * @return Returns a http link to find Choose Your Path at amazon or market
	 */
	public String GetMarketUrl()
	{
		if (isAmazon)
		{
			return "http://www.amazon.com/gp/mas/dl/android?p=com.weltavia.chooseyourpath";
		}
		else
		{
			return "https://market.android.com/details?id=com.weltavia.chooseyourpath";
		}
	}
	
	/**
	 * Method to set whether application is owned by Amazon or the Android Market.
	 */
	public void SetIsAmazon(boolean flag)
	{
		isAmazon = flag;
	}
	
	/**
	 * Method to get whether a tip for sharing during the last game played
	 * has been shown.
	 */
	public boolean GetShownTip()
	{
		return this.showntip;
	}
	
	/**
	 * Method to set shown tip during the last read story played
	 */
	public void SetShownTip(boolean flag)
	{
		showntip = flag;
	}
	
	
	/*
	* Method for setting the date time of the Facebook token expiration
	*/
	public void SetFacebookExpire(long flongfbtime)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
    	SharedPreferences.Editor setedit;
        setedit = settings.edit();
    	setedit.putLong("FacebookTokenExpire", flongfbtime);
    	setedit.commit();
	}
	
	/*
	* Method for storing the Facebook token
	*/
	public void SetFacebookToken(String fbtoken)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
    	SharedPreferences.Editor setedit;
        setedit = settings.edit();
    	setedit.putString("FacebookToken", fbtoken);
    	setedit.commit();
	}
	
	/*
	* Method for retrieving the last known Facebook token.
	*/
	public String GetFacebookToken()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A null result means no token is stored. Storing null removes the key.
		return settings.getString("FacebookToken", null);
	}
	
	/*
	* Method for retrieving the last known Facebook
	* token expiration. Returns -1 if none is stored.
	*/
	public long GetFacebookExpire()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		return settings.getLong("FacebookTokenExpire", -1L);
	}


	public void SetContext(Context cont)
	{
		this.mContext = cont;
	}
	
	/*
	* Flurry events
	*/

	/**
	* Method to call a flurry event
	*/
	public void FlurryEvent(String evt)
	{
		// Parameters build up from FlurryAddParam and are sent with the next event only, then
		// cleared.
		if (params.size() == 0)
		{
			FlurryAgent.onEvent(evt);
		}
		else
		{
			FlurryAgent.onEvent(evt, params);
			params.clear();
		}
	}
	
	/**
	* Method to add a custom parameter for the next flurry event
	*/

	public void FlurryAddParam(String keyname, String keyvalue)
	{
		params.put(keyname, keyvalue);
	}
	
	/**
	* Method to clear all parameters in flurry event
	*/
	public void FlurryClearParam()
	{
		params.clear();
	}

	/**
	 * Method to call a flurry event with one added parameter
	 */
	public void FlurryEventWithAddParam(String evt, String keyname, String keyvalue)
	{
		FlurryAddParam(keyname, keyvalue);
		// Any parameters added earlier are sent along with this one, and all are cleared
		// afterwards.
		FlurryAgent.onEvent(evt, params);
		FlurryClearParam();
	}
	
	/**
	 * Created eagerly when the class loads. A context is set later through SetContext.
	 */
	private static Globals instance = new Globals();

	private Globals()
	{
		this.params = new HashMap<String,String>();
		this.isAmazon = false;
		// The paid flag defaults to true until setIsPaidVersion changes it.
		this.paid = true;
		this.showntip = false;
		// Starting from construction time makes the first TwentySecondsHavePassed true only 20
		// seconds after the instance is created.
		this.lasttime = SystemClock.elapsedRealtime();
	}
	
	public static Globals getInstance()
	{
		return instance;
	}
}
