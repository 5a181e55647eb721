/*
 * Displays an interactive branching story one page at a time, and can package and share a story
 * kept on external storage. Story files come from app assets or from a folder on external storage.
 * A page is the text from the start of a file, or from a named marker, up to the next marker;
 * ProcessText turns its text and choice tags into WebView paragraphs and buttons. Tapping a button
 * looks up its target in two parallel lists and calls StartNewPage, which builds a new scroll view
 * in a ViewFlipper and slides it in once every WebView of the page has loaded. The page on screen
 * is saved in shared preferences as a per-story bookmark, and each onResume redraws it with the
 * current font and color settings, while the sharing task zips, uploads and shortens the story's
 * address.
 */
package com.weltavia.chooseyourpath;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdView;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CYOAViewer extends Activity
{
	String mainstring = null;
	String tempstring = null;
	String rootpath = null;
	/**
	 * fulltext holds the whole current story file and is kept between pages, so a marker page can
	 * be cut from it without reading the file again; curtext is the slice actually parsed, either
	 * the whole file or everything after a marker tag.
	 */
	String fulltext = null;
	String curtext = null;
	/**
	 * nextpage names what to show next: a file name when it contains ".xmf" or ".txt", otherwise a
	 * marker name looked up inside fulltext. ORIGINALPAGE is the starting file, the target of
	 * every error page and of Restart.
	 */
	String nextpage = null;
	String ORIGINALPAGE;
	String mStoryName = null;
	String finalpath = null;
	boolean mFirstRun = true;
	/**
	 * Ratios of a 480 by 800 reference screen to the real display; sizes are divided by them, so
	 * on a 400-pixel-high display mVertQuotient is 2 and a 20-pixel margin becomes 10.
	 */
	float mVertQuotient;
	float mHorQuotient;
	/**
	 * Parallel lists for the page on screen: entry i of mNextPageOptionList is the target of the
	 * button whose label is entry i of mButtonTextList. StartNewPage clears both before parsing.
	 */
	List<String> mNextPageOptionList = new ArrayList<String>();
	List<String> mButtonTextList = new ArrayList<String>();
	SharedPreferences settings;
	SharedPreferences.Editor setedit;
	Context mContext;
	int mFontSize;
	int mTextColor;
	int mBackgroundColor;
	boolean mBlackBackground;
	String mImagePath;
	Typeface mFont;
	
	String[] tags = {"<text>", "<choices>", "<choice", "<marker" };
	/**
	 * Tags ProcessText recognises; its branches rely on this order, index 0 for text, 1 for choice
	 * and 2 for marker. The trailing space in "<choice " keeps a "<choices>" tag from matching.
	 */
	String[] mTags = {"<text>", "<choice ", "<marker "};
	/**
	 * Scan position of ProcessText inside curtext; StartNewPage resets it to 0 for each page.
	 */
	int mCurPos = 0;
	int curpos = 0;
	
	String[] nextpageoptions;
	String[] buttontext;
	LinearLayout ll;
	CYOMAScrollView sv;
	ImageGetter ig;
	
	int numberOfChoices;
	CYOMAButton[] btnChoices;
	
	boolean sdmode;
	boolean mHaveSetButtonSizes;
	boolean mDoneLoadingWebView = false;
	
	ViewFlipper vf;
	Animation mAnimOut, mAnimIn;
	Handler mHandler;
	
	/**
	 * mUnloadedWebViews counts text WebViews of the new page still loading, and mReadyToShowNext
	 * records that StartNewPage has queued a slide; whichever of the two finishes second calls
	 * showNext.
	 */
	int mUnloadedWebViews = 0;
	boolean mReadyToShowNext = false;
	/**
	 * Set by onPause so the StartNewPage run from the following onResume refills the current
	 * scroll view in place, with no slide.
	 */
	boolean mComingFromPause = false;
	/**
	 * True from a choice tap until the slide-in animation ends; taps while it is set are ignored.
	 */
	boolean mAnimating = false;
	
	
	AdView av;
	
	LinearLayout oldlinear = null;
	/**
	 * Scroll view of the page being replaced; the slide-in listener removes it from the flipper
	 * once the new page is in place.
	 */
	CYOMAScrollView oldsv;
	LinearLayout mainll = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    mContext = this;
	    
	    Bundle extras = getIntent().getExtras();
	    rootpath = extras.getString("path");
        sdmode = extras.getBoolean("SD");
        nextpage = ORIGINALPAGE = extras.getString("file");
        
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mStoryName = extras.getString("name");
        // A saved bookmark for this story name overrides the start file, so a reopened story
        // resumes where it was left; ORIGINALPAGE still keeps the start file for Restart and
        // errors.
        nextpage = settings.getString(mStoryName + "_bookmark", nextpage);
        setedit = settings.edit();
        
        mFont = Typeface.createFromAsset(getAssets(),"DroidSerif-Regular.ttf");
        
        // SetUpImageGetter must run after sdmode and rootpath are read, since it resolves the
        // story folder from them. No page is built in onCreate; onResume reads the display
        // settings and calls StartNewPage.
        SetUpImageGetter(); 
        
        LayoutInflater li = LayoutInflater.from(this);

        LinearLayout llsv = (LinearLayout)li.inflate(R.layout.storyscrollviewlayout, null);

        // The scroll view is defined in a layout file, so it is inflated and then detached from
        // its wrapper, because a view that still has a parent cannot be added to the flipper.
        sv = (CYOMAScrollView)llsv.findViewById(R.id.storyscrollview);
        llsv.removeView(sv);
        
        ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);        
        ll.setLayoutParams(llp);
        
        LinearLayout.LayoutParams vflp = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        vf = new ViewFlipper(this);
        vf.setLayoutParams(vflp);
        
        mHandler = new Handler();
        mAnimOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        mAnimIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);

        mAnimIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// When a new page has slid in, the replaced scroll view is dropped from the flipper
			// and taps are accepted again; StartNewPage sets the in-animation anew before each
			// slide.
			@Override
			public void onAnimationEnd(Animation animation) {
				vf.setInAnimation(null);
				vf.removeView(oldsv);
				mAnimating = false;
			}

        });

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        mVertQuotient = 800/(float)display.getHeight();
        mHorQuotient = 480/(float)display.getWidth();

        
        if(sdmode)
        {
        	// The counter cycles 0 to 9 across openings of SD stories and the sharing hint shows
        	// when it reads 3, so once in every ten openings.
        	int sdtoastlimiter = settings.getInt("SDToastLimiter", 0);
        	if(sdtoastlimiter == 3)
            	Toast.makeText(this, "Press menu and select \"Share Story\" to easily share your story with your friends!", 
            		Toast.LENGTH_LONG).show();
            if(sdtoastlimiter >= 9)
        	{
        		setedit.putInt("SDToastLimiter", 0);
        		setedit.commit();
        	}
        	else
        	{
        		setedit.putInt("SDToastLimiter", sdtoastlimiter+1);
        		setedit.commit();
        	}
        }
        else
        {
        	// Default 20 marks a first opening: the hint shows and the counter starts at 1. It
        	// then counts up to 9, resets to 0, and shows the hint again at 0, so after the first
        	// time it appears once in every ten openings.
        	int storytoastlimiter = settings.getInt("StoryToastLimiter", 20);
        	if(storytoastlimiter == 20)
        	{
        		Toast.makeText(this, "Press menu and select \"Settings\" to customize your reading experience!", 
        			Toast.LENGTH_LONG).show();
        		
        		setedit.putInt("StoryToastLimiter", 1);
        		setedit.commit();
        	}
        	else if(storytoastlimiter == 0)
        		Toast.makeText(this, "Press menu and select \"Settings\" to customize your reading experience!", 
        			Toast.LENGTH_LONG).show();
        	if(storytoastlimiter >= 9 && storytoastlimiter != 20)
        	{
        		setedit.putInt("StoryToastLimiter", 0);
        		setedit.commit();
        	}
        	else if(storytoastlimiter != 20)
        	{
        		setedit.putInt("StoryToastLimiter", storytoastlimiter+1);
        		setedit.commit();
        	}
        	
        }
	}
	
	/**
	 * Builds the page named by nextpage in a scroll view and shows it; called from onResume, from
	 * a choice tap and from Restart. On the first run it sets the flipper as content, after a
	 * pause it refills the current scroll view with no slide, and otherwise it slides the new page
	 * in.
	 */
	private void StartNewPage()
	{
		mNextPageOptionList.clear();
		mButtonTextList.clear();
		// Slide duration in milliseconds from the "pagespeed" setting, 600 by default, read on
		// every page so a changed setting applies to the next turn.
		mAnimIn.setDuration(settings.getInt("pagespeed", 600));
		mAnimOut.setDuration(settings.getInt("pagespeed", 600));
		LayoutInflater li = LayoutInflater.from(this);
        
		// The current scroll view becomes the one to remove after the slide; on the first run
		// there is none to remove.
		if(!mFirstRun)
			oldsv = sv;
        vf.setBackgroundColor(Color.argb(0xFF, mBackgroundColor, mBackgroundColor, mBackgroundColor));
        // After a pause the same scroll view is emptied and refilled, so the flipper keeps a
        // single child for this page and nothing slides.
        if(!mComingFromPause)
        {
        	LinearLayout llsv = (LinearLayout)li.inflate(R.layout.storyscrollviewlayout, null);
        	sv = (CYOMAScrollView)llsv.findViewById(R.id.storyscrollview);
        	llsv.removeView(sv);
        }
        else
        {
        	sv.removeAllViews();
        }
        ll = new LinearLayout(this);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);        
        ll.setLayoutParams(llp);
        ll.setOrientation(LinearLayout.VERTICAL);
        
        sv.addView(ll);
        // The ad goes in as the first child of the page layout, above the story text. It is added
        // only for the free version, and only after Globals reports twenty seconds.
        if(Globals.getInstance().TwentySecondsHavePassed() && !Globals.getInstance().getIsPaidVersion())
        {
	        av = new AdView(this);
		   	av.setKeywords("Android Adventure Game Book Story Reader");
	        av.setLayoutParams(llp);
	        ll.addView(av);
        }
        if(!mComingFromPause)
        	vf.addView(sv);
        mCurPos = 0;
        
        // A name containing ".xmf" or ".txt" is a file, read in full and saved as both bookmark
        // and page; any other name is a marker inside the saved page file.
        if(nextpage.contains(".xmf") || nextpage.contains(".txt"))
        {
        	curtext = fulltext = ReadPage(nextpage);
        	// Save the bookmark/page
    		setedit.putString(mStoryName + "_bookmark", nextpage);
    		setedit.putString(mStoryName + "_page", nextpage);
    		setedit.commit();
        }
        else
        {
        	// Get saved "page", and go to that page instead
        	if(fulltext == null)
        		fulltext = ReadPage(settings.getString(mStoryName + "_page", ORIGINALPAGE));
        	// fulltext is still null when the activity opened on a marker bookmark, so the file
        	// holding the marker is read from the saved page key, falling back to the start file.
        	// Only the bookmark changes, since the page file stays the same.
        	curtext = GoToMarker(nextpage);
        	setedit.putString(mStoryName + "_bookmark", nextpage);
    		setedit.commit();
        }
        
        ProcessText();

        // While text is still loading, showNext is left to the last WebView's progress callback,
        // which sees mReadyToShowNext; with nothing loading the slide starts now.
        if(!mFirstRun && !mComingFromPause)
        {
        	vf.setOutAnimation(mAnimOut);
            vf.setInAnimation(mAnimIn);
            mReadyToShowNext = true;
            if(mUnloadedWebViews == 0)
            {
            	vf.showNext();
        		mReadyToShowNext = false;
            }
        }
        else if(!mComingFromPause)
        {
        	setContentView(vf);
            mFirstRun = false;
        }
        else 
        {
        	mComingFromPause = false;
        }

	}
	
	/**
	 * Returns the text after "<marker name>" in fulltext; for example "cave" on "..<marker
	 * cave><text>Dark</text>.." gives "<text>Dark</text>..". The match is exact and
	 * case-sensitive, and a missing marker gives an error page whose one choice leads to the start
	 * file.
	 */
	private String GoToMarker(String marker)
	{
		String searchstring = "<marker "+marker+">";
		int startingpoint = fulltext.indexOf(searchstring);
		if(startingpoint == -1)
			return "<text>Error in story (invalid marker?)</text>"+"<choice " + ORIGINALPAGE + ">Back to start</choice>";
		startingpoint += searchstring.length();
		String retstring = fulltext.substring(startingpoint);
		return retstring;		
	}
	
	/**
	 * Gives the image getter its context, mode and folder, and sets finalpath, which AddText uses
	 * as the base URL in SD mode. Without SD mode both hold rootpath, the asset folder name.
	 */
	private void SetUpImageGetter()
	{
		ig = new ImageGetter();
		ig.context = this;
		ig.sdmode = sdmode;
		// In SD mode the story folder is ChooseYourPath/<rootpath> on external storage. If storage
		// is not mounted or the folder is gone, the path is left empty.
		if(!sdmode)
			ig.path = finalpath = rootpath;
		else
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) 
			{
				File[] filelist;
				File maindir;
				maindir = null;
				filelist = Environment.getExternalStorageDirectory().listFiles();
				for(File f : filelist)
				{
					// Names are compared ignoring case, and the last matching entry wins.
					if(f.getName().compareToIgnoreCase("ChooseYourPath") == 0 && f.isDirectory())
						maindir = f;
				}
				if(maindir == null)
				{
					ig.path = finalpath = "";
					return;
				}
				filelist = maindir.listFiles();
				for(File f : filelist)
				{
					// If no entry matches rootpath, maindir stays the top folder and that folder
					// is used.
					if(f.getName().compareToIgnoreCase(rootpath) == 0)
						maindir = f;
				}		    				
				ig.path = finalpath = maindir.getAbsolutePath();
			}
			else
			{
				ig.path = finalpath = "";
			}
		}
	}
	
	
	/**
	 * Returns the page file's whole text, or on any failure a one-page error story whose single
	 * choice leads to ORIGINALPAGE, so ProcessText always gets markup it can parse. In SD mode the
	 * folder and file are found by case-insensitive name; otherwise the file is the asset
	 * rootpath/pageToRead.
	 */
	private String ReadPage(String pageToRead)
	{
		String path;
		StringWriter writer;
		writer = new StringWriter();

		if(sdmode)
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) 
			{
				File[] filelist;
				File maindir, mainfile;
				maindir = null;
				mainfile = null;
				filelist = Environment.getExternalStorageDirectory().listFiles();
				for(File f : filelist)
				{
					if(f.getName().compareToIgnoreCase("ChooseYourPath") == 0 && f.isDirectory())
						maindir = f;
				}
				if(maindir == null)
					return "<text>Error in story (invalid file name?)</text>"+"<choice " + ORIGINALPAGE + ">Back to start</choice>";
				filelist = maindir.listFiles();
				for(File f : filelist)
				{
					if(f.getName().compareToIgnoreCase(rootpath) == 0)
						maindir = f;
				}
				filelist = maindir.listFiles();
				for(File f : filelist)
				{
					if(f.getName().compareToIgnoreCase(pageToRead) == 0 && f.isFile())
						mainfile = f;
				}
				// If no file matched, mainfile is null, the FileReader constructor throws, and the
				// catch returns the error page.
				try
				{
					FileReader reader = new FileReader(mainfile);
					IOUtils.copy(reader, writer);
					reader.close();
				}
				catch(Exception e)
				{
					Log.d("CYP", String.valueOf(e.getMessage()));
					return "<text>Error in story (invalid file name?)</text>"+"<choice " + ORIGINALPAGE + ">Back to start</choice>";
				}
			}
			else
			{
				return "<text>Error in story (invalid file name?)</text>"+"<choice " + ORIGINALPAGE + ">Back to start</choice>";
			}
		}
		else
		{
			path = rootpath + "/" + pageToRead;
			InputStream in = null;
			// A missing asset throws, is logged, and leaves in null, which the next check turns
			// into the error page.
			try {
				in = getAssets().open(path);
			} 
			catch (Exception e1) 
			{
				Log.d("CYP", e1.getMessage());
			}
			if(in == null)
			{
				return "<text>Error in story (invalid file name?)</text>"+"<choice " + ORIGINALPAGE + ">Back to start</choice>";
			}
			try 
			{
				IOUtils.copy(in, writer);
	    		in.close();
			}
			catch (Exception e) 
			{
				Log.d("CYP", e.getMessage());
				return "<text>Error in story (invalid file name?)</text>"+"<choice " + ORIGINALPAGE + ">Back to start</choice>";
			} 
		}
		return writer.toString();
	}
	
	@Override
	protected void onStart()
	{
  	  // Starts an analytics session that onStop ends, so a session spans the time the activity is
  	  // visible.
  	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  	  super.onStart();
	}

	
	/**
	 * Replaces the page's contents with the error and a single "Back to start", and empties
	 * curtext so ProcessText stops.
	 */
	private void PostError(String e)
	{
		// Everything added to the page so far, ad included, is removed; the entities in the
		// messages make the tag names show as text in the WebView.
		ll.removeAllViews();
		AddText(e);
		mNextPageOptionList.clear();
		// Both lists get their entry at the same index, so the click handler maps the label to
		// ORIGINALPAGE.
		mNextPageOptionList.add(ORIGINALPAGE);
		mButtonTextList.clear();
		mButtonTextList.add("Back to start");
		AddChoice("Back to start");
		curtext = "";
	}
	
	/**
	 * Scans curtext from mCurPos: text between <text> and </text> becomes a WebView, each <choice
	 * target>label</choice> a button, and a <marker tag ends the page; any other '<' is stepped
	 * over. Example: "<text>Hi</text><choice p2.txt>Go</choice><marker b>" adds "Hi", a button
	 * "Go" to p2.txt, then stops.
	 */
	private void ProcessText()
	{
		int i;
		int tagpos;
		int totalchoices = 0;
		while(mCurPos < curtext.length() && mCurPos >= 0)
		{
			tagpos = curtext.indexOf("<", mCurPos);
			if(tagpos == -1)
				break;
			for(i = 0; i < mTags.length; i++)
			{
				String temp;
				// Tags are compared ignoring case; a '<' too near the end to hold a tag throws on
				// substring and that tag is passed over.
				try
				{
					temp = curtext.substring(tagpos, tagpos+mTags[i].length());
				}
				catch(IndexOutOfBoundsException e)
				{
					
					continue;
				}
				if(temp.compareToIgnoreCase(mTags[i]) == 0)
				{
					break;
				}
			}
			// Unknown tag, including closing tags and "<choices>": continue one character past its
			// '<'.
			if(i == mTags.length)
			{
				mCurPos = curtext.indexOf("<", mCurPos)+1; 
				continue;
			}
			if(i == 0) //text
			{
				mCurPos = tagpos+mTags[i].length();
				tagpos = curtext.indexOf("</text>", mCurPos);
				if(tagpos >= 0)
				{
					AddText(curtext.substring(mCurPos, tagpos));
					// Resuming one past the '<' of </text> lets the closing tag be skipped as
					// unknown on the next pass.
					mCurPos = tagpos+1;
				}
				else
				{
					PostError("Error: Missing &lt/text&gt");
					continue;
				}
			}
			else if(i == 1) //choice
			{
				totalchoices++;
				mCurPos = tagpos+mTags[i].length();
				// The choice target is whatever sits between "<choice " and the next '>', trimmed.
				// Example: "<choice p2.txt>Go</choice>" gives target "p2.txt" and button text
				// "Go". A choice tag without its '>' ends the page with an error.
				int tagend = curtext.indexOf(">", mCurPos);
				if(tagend < 0)
				{
					PostError("Error: Missing &gt");
					continue;
				}
				mNextPageOptionList.add(curtext.substring(mCurPos, tagend).trim());
				mCurPos = tagend+1;
                String temp;
				tagpos = curtext.indexOf("</choice>", mCurPos);
				if(tagpos >= 0)
				{
					// Carriage returns, newlines and tabs are removed, so the label the click
					// handler later matches is a single line.
					temp = curtext.substring(mCurPos, tagpos).replaceAll("\r", "").replaceAll("\n", "").replaceAll("\t", "");
					mButtonTextList.add(temp);
					AddChoice(temp);
					mCurPos = tagpos+1;
				}
				else
				{
					PostError("Error: Missing &lt/choice&gt");
					continue;
				}
			}
			else if(i == 2) //marker: the next page starts here
			{
				// Jumping to the end stops the loop; the text after this marker is reached only by
				// its name through GoToMarker.
				mCurPos = curtext.length();
			}
	
		}
		// A page with no parsed choice is an ending, so the toast points the reader to Restart.
		if(totalchoices == 0)
		{
			Toast.makeText(mContext, "Press menu and select \"Restart\" to go back to the beginning.", 
    				Toast.LENGTH_LONG).show();		
		}	
	}
	
	/**
	 * Adds one WebView showing textToAdd as HTML in the chosen font size and grey level; null or
	 * empty text adds nothing and leaves the load counter unchanged.
	 */
	private void AddText(String textToAdd)
	{
		if(textToAdd == null || textToAdd.length() == 0)
		{
			return;
		}

		final WebView wv = new WebView(this);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		WebSettings ws = wv.getSettings();
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setDefaultFontSize(mFontSize);
		ws.setJavaScriptEnabled(false);
		LinearLayout.LayoutParams wvlp =
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// 20 reference pixels of space below each block, scaled by mVertQuotient.
		wvlp.setMargins(0, 0, 0, (int)(20/mVertQuotient));
		wv.setLayoutParams(wvlp);
		// mTextColor is one level for all three channels: lightness 80 gives 204, so
		// rgb(204,204,204).
		String html = "<style type=\"text/css\">p{text-indent: 1.5em;} </style>" 
			+ "<body style=\"font-family:serif;color:" +
				"rgb(" + mTextColor + "," + mTextColor + "," + mTextColor + ");" +
    			"text-align:justify;\" " + "align=\"justify\">" + textToAdd +  "</body>";
		// Transparent, so the flipper's background grey shows through.
		wv.setBackgroundColor(0x00000000);
		// Counts pages still loading; the next page is shown once all have finished
    	mUnloadedWebViews++;
		wv.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// Each WebView counts down at full progress; the page slides in only when
				// StartNewPage has queued it and no view is left loading.
				if(progress == 100)
				{
					mUnloadedWebViews--;
				}
		    	if(mReadyToShowNext && mUnloadedWebViews == 0)
		    	{
		    		vf.showNext();
		    		mReadyToShowNext = false;
		    	}
			}
		});
		// The base URL makes relative image and link paths in the text resolve inside the story's
		// asset folder, or inside finalpath on external storage.
		if(!sdmode)
			wv.loadDataWithBaseURL("file:///android_asset/stories/"+mStoryName+"/", html, "text/html", "utf-8", null);
		else
			wv.loadDataWithBaseURL("file://"+finalpath+"/", html, "text/html", "utf-8", null);
		ll.addView(wv);
		return;
	}
	
	/**
	 * Adds a button labelled choiceToAdd; on tap its label is looked up in mButtonTextList and the
	 * target at the same index becomes nextpage.
	 */
	private void AddChoice(final String choiceToAdd)
	{
		LayoutInflater li = LayoutInflater.from(this);
        LinearLayout lb = (LinearLayout)li.inflate(R.layout.choicebuttonlayout, null);
        CYOMAButton b = (CYOMAButton)lb.findViewById(R.id.choicebutton);
        // Detached from its inflated wrapper so it can be added to the page layout.
        lb.removeView(b);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		b.setText(choiceToAdd);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// mAnimating blocks further taps until the slide-in ends, so a double tap cannot
				// start two page turns.
				if(!mAnimating)
				{
					mAnimating = true;
					CYOMAButton b = (CYOMAButton)v;
				
					for(int i = 0; i < mButtonTextList.size(); ++i)
					{
						// The first entry with an equal label wins, so two choices with the same
						// label both lead to the first one's target.
						if(b.getText().toString().contentEquals(mButtonTextList.get(i)))
						{
							nextpage = mNextPageOptionList.get(i);
							// Analytics events are sent only for stories bundled in assets.
							if(!sdmode)
								Globals.getInstance().FlurryEventWithAddParam(mStoryName + " Event", "Page", nextpage);
							StartNewPage();
							return;
						}
					}
					// No label matched, so no slide starts that would clear the flag.
					mAnimating = false;
				}
			}			
		});
		ll.addView(b);
	}

	/**
	 * Loads the image named by source relative to path, from assets or from a file, and sizes it
	 * for the screen: a 480-pixel-wide image on a 240-pixel-wide display gets mHorQuotient 2 and
	 * bounds 240 wide. Any failure is logged and gives null.
	 */
	private class ImageGetter implements Html.ImageGetter 
	{
		boolean sdmode;
		Context context = null;
		String path = null;
	    
		@Override
		public Drawable getDrawable(String source) 
	    {
	    	Bitmap bm;
	        try
	        {
	        	if(!sdmode)
	        	{
	        		InputStream is = context.getAssets().open(path + "/" + source);
		            bm = BitmapFactory.decodeStream(is);
		            is.close();
	        	}
	        	else
	        	{
	        		bm = BitmapFactory.decodeFile(path + "/" + source);
	        	}
	        	BitmapDrawable bmd = new BitmapDrawable(context.getResources(), bm);
	            bmd.setBounds(0, 0, (int)(bmd.getIntrinsicWidth()/mHorQuotient), (int)(bmd.getIntrinsicHeight()/mVertQuotient));
	            return bmd;
	        }
	        catch(Exception e)
	        {
	            Log.d("CYP", e.getMessage());
	        }
	        return null;
	    }
	}	
	
	@Override
	protected void onPause()
	{
		mComingFromPause = true;
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
  	  // Ends the analytics session that onStart began.
  	  FlurryAgent.onEndSession(this);
	  super.onStop();
	}
	
	@Override
	protected void onRestart()
	{
		mFontSize = settings.getInt("fontsize", 14);
		// Lightness settings are percentages scaled to 0 to 255: the text default 80 gives 204,
		// the background default 0 gives black.
		mTextColor = (int)(settings.getInt("textlightnesspref", 80)/100f*255f);
		mBackgroundColor = (int)(settings.getInt("backgroundlightnesspref", 0)/100f*255f);
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Read again on each resume so changes made in the settings screen apply when the reader
		// returns.
		mFontSize = settings.getInt("fontsize", 14);
		mTextColor = (int)(settings.getInt("textlightnesspref", 80)/100f*255f);
		mBackgroundColor = (int)(settings.getInt("backgroundlightnesspref", 0)/100f*255f);
		if(settings.getBoolean("fullscreen", false))
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);				
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		// nextpage is unchanged here, so a resume redraws the same page with the new settings; on
		// the first resume this builds the first page.
		StartNewPage();
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
	{
    }

	private void ResizeButtons()
	{
		for(int i = 0; i < numberOfChoices; ++i)
		{
			float templines = btnChoices[i].getLineCount();
			float templineheight = btnChoices[i].getLineHeight();
			int finalheight = (int)((2 + templines) * templineheight);
			LinearLayout.LayoutParams llp =
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,finalheight);
			llp.setMargins(0, 0, 0, (int)(20/mVertQuotient));
			btnChoices[i].setLayoutParams(llp);
		}
		
		mHaveSetButtonSizes = true;
	}

	/**
	 * Runs the share flow off the UI thread: onPreExecute checks storage and shows a progress
	 * dialog, doInBackground builds and uploads the archive and gets a short address, and
	 * onPostExecute stores both addresses and lets the reader pick a share channel.
	 */
	private class ZipAndUploadTask extends AsyncTask<Void, String, Void>
	{
		private ProgressDialog pd;
		private String finalurl;
		private String shorturl;
		private boolean errored = false;
		/**
		 * Cleared when the story folder holds a "not.aut" file; it picks between message wordings
		 * that do or do not claim authorship.
		 */
		private boolean author = true;
		/**
		 * Modification times from the folder scan; -1 means no such file was seen.
		 */
		private long zipmodified = -1;
		private long mostupdatedfile = -1;
		
		@Override
		protected void onPreExecute() 
		{  
			
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
					{
				Toast.makeText(mContext, "External storage unavailable...", Toast.LENGTH_SHORT).show();
				// A cancelled task gets onCancelled in place of onPostExecute, so the dialog, not
				// created on this path, is never dismissed.
				cancel(true);
			}
			else
			{
				pd = new ProgressDialog(mContext);
		        pd.setTitle("Please Wait...");
		        pd.setMessage("Choose Your Path is packing your story...");
		        // Backing out of the progress dialog cancels the task.
		        pd.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface arg0)
					{
						cancel(true);
						Toast.makeText(mContext, "Cancelled Sharing Process...", Toast.LENGTH_SHORT).show();
					}
		        });
		        pd.show();
			}
			
		}
		

        
		@Override
		protected void onPostExecute(Void result) 
		{
			pd.dismiss();
			if(errored)
			{
				Toast.makeText(mContext, "Error creating package and contacting server...", Toast.LENGTH_LONG).show();
				return;
			}
			// Saved per story so a later share of an unchanged story can reuse them without
			// uploading again.
			setedit.putString(mStoryName + "_last_share_story_url", finalurl);
			setedit.putString(mStoryName + "_last_share_story_shorturl", shorturl);
			setedit.commit();
			
			CharSequence[] items = {"Email","Facebook","Other"};
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Share story via...");
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(mContext, "Cancelled Sharing Process...", 
				    		Toast.LENGTH_SHORT).show();		
				}
			});
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // Item order matches the items array: 0 is email, 1 is Facebook, anything else
			        // the generic share.
			        if(item == 0) SendEmail();
			        else if(item == 1) SendFacebook();
			        else SendOther();
			        
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		protected void SendEmail()
		{
			Globals.getInstance().FlurryEventWithAddParam("Button Click: Share Story", "Share Method", "Email");

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// This MIME type narrows the chooser to mail apps.
			emailIntent.setType("message/rfc822");
			String emailbody;
			String marketlink = "<a href=\"" + Globals.getInstance().GetMarketUrl() + "\">";
			String storylink = "<a href=\"" + finalurl + "\">";
			if(author)
			{
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this cool story I wrote!");
				emailbody = "<html><body>" + 
						"I wrote a Choose Your Own Adventure story called \"" + mStoryName + "\" for the Android app " + 
						marketlink + "Choose Your Path</a>!<br><br>To read it, you need to have " + marketlink + "Choose Your Path</a> installed on your Android device.<br><br>Once you have the app, you can get my story by "+storylink+"going to this link</a> on the device." + 
						"</body></html>";
			}
			else
			{
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this cool story!");
				emailbody = "<html><body>" + 
						"This is a Choose Your Own Adventure story called \"" + mStoryName + "\" for the Android app " +  marketlink +
						"Choose Your Path</a>.<br><br>To read it, you need to have " + marketlink + "Choose Your Path</a> installed on your Android device.<br><br>Once you have the app, you can get the story by "+storylink+"going to this link</a> on the device." + 
						"</body></html>";
			}
			// The HTML body is turned into styled text so mail apps can show the links.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailbody));
			mContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}

		protected void SendFacebook()
		{
			Globals.getInstance().FlurryEventWithAddParam("Button Click: Share Story", "Share Method", "Facebook");
			// The message goes to FacebookActivity under the "postmessage" extra, worded by the
			// author flag.
			Intent fi = new Intent(mContext.getApplicationContext(), FacebookActivity.class);
			if(author)
				fi.putExtra("postmessage",  
		    			"I wrote a cool Choose Your Own Adventure story called \"" + mStoryName + "\" for the Android app Choose Your Path.\n\n" +
		    			"To read it, you need to have Choose Your Path installed on your Android device:\n" + 
		    			Globals.getInstance().GetMarketShortUrl() + "\n" +
		    			"Once you have the app, you can check out my story by going to this link on the device:\n" + 
		    			shorturl);
			else
				fi.putExtra("postmessage",  
		    			"This is a cool Choose Your Own Adventure story called \"" + mStoryName + "\" for the Android app Choose Your Path.\n\n" +
		    			"To read it, you need to have Choose Your Path installed on your Android device:\n" + 
		    			Globals.getInstance().GetMarketShortUrl() + "\n" +
		    			"Once you have the app, you can get the story by going to this link on the device:\n" + 
		    			shorturl);

			startActivity(fi);
			
		}

		protected void SendOther()
		{
			Globals.getInstance().FlurryEventWithAddParam("Button Click: Share Story", "Share Method", "Other");
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            String sendtext;
            if(author)
            {
                sendtext = 
                	"I wrote a story for the Android app Choose Your Path!"
                	+ " \nTo read it, install the app: "
                	+ Globals.getInstance().GetMarketShortUrl().substring(7)
                	+ " \nThen get my story here: \n"
                	+ shorturl.substring(7);
                
                i.putExtra(android.content.Intent.EXTRA_TEXT, sendtext);
            }
            else
            {
                sendtext = 
                	"I liked this story for the Android app Choose Your Path!"
                	+ " \n\nTo read it, install the app: "
                	+ Globals.getInstance().GetMarketShortUrl().substring(7)
                	+ " \n\nThen get the story here: "
                	+ shorturl.substring(7);
                
                i.putExtra(android.content.Intent.EXTRA_TEXT, sendtext);
            }
            startActivity(Intent.createChooser(i, "Share story via..."));			
		}
		@Override
		protected void onProgressUpdate(String... s)
		{
	        // Replaces the dialog message with the stage text passed to publishProgress.
	        pd.setMessage(s[0]);
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			int i = 0;
			int count;
		    File zipdir;
		    BufferedInputStream origin = null;
		    ZipOutputStream out = null;

    		try
    		{
    			// The folder is ChooseYourPath/<story name> on external storage, and the archive
    			// <story name>.cyp is written inside it.
    			zipdir = new File(Environment.getExternalStorageDirectory().getPath() + "/ChooseYourPath/" + mStoryName + "/");
		        File files[] = zipdir.listFiles();
		        
		        String zipdirprefix = zipdir.getPath() + "/";
		        String zipfile = zipdirprefix + mStoryName + ".cyp";
		        
		        // Check if zip file has been updated since last upload
		        for(File f : files)
		        {
		        	if(f.getPath().compareToIgnoreCase(zipfile) == 0)
		        	{
		        		zipmodified = f.lastModified();
		        		continue;
		        	}
		        	if(mostupdatedfile < f.lastModified())
		        	{
		        		mostupdatedfile = f.lastModified();
		        	}
		        	// A "not.aut" file marks the story as not written by the sharer.
		        	if(f.getPath().compareToIgnoreCase(zipdirprefix + "not.aut") == 0)
		        		author = false;
		        }
		        
		        // When every other file is older than the archive and an address was saved,
		        // nothing is rebuilt. Example: archive time 1000 and newest file 900 reuse the
		        // saved addresses; with no archive zipmodified stays -1 and the archive is built.
		        if(mostupdatedfile < zipmodified)
		        {
		        	finalurl = settings.getString(mStoryName + "_last_share_story_url", null);
		        	shorturl = settings.getString(mStoryName + "_last_share_story_shorturl", null);
		        	if(finalurl != null)
		        		return null;
		        }
		        
		    	FileOutputStream dest = new FileOutputStream(zipfile);
		    	out = new ZipOutputStream(new BufferedOutputStream(dest));
		        byte data[] = new byte[2048];
		        for(i = 0; i < files.length; i++) 
		        {
		        	String tempname = files[i].getPath();
		        	// The archive itself and the marker file are left out; each entry is named by
		        	// file name alone, so the archive is flat.
		        	if(tempname.endsWith(".cyp") || tempname.compareToIgnoreCase(zipdirprefix + "not.aut") == 0)
		        		continue;
		        	Log.d("Compress", "Adding: " + files[i].getPath());
		        	FileInputStream fi = new FileInputStream(files[i]);
		        	origin = new BufferedInputStream(fi, 2048);
		        	ZipEntry entry = new ZipEntry(files[i].getPath().substring(files[i].getPath().lastIndexOf("/")+1));
		        	out.putNextEntry(entry);
		        	while((count = origin.read(data, 0, 2048)) != -1) 
		        	{
		        		out.write(data, 0, count);
		        	}
		        	origin.close();
		        }
		        dest.getFD().sync();
		        out.close();
		        
		        publishProgress("Choose Your Path is uploading your story to the Choose Your Path servers...");

				DefaultHttpClient httpclient = new DefaultHttpClient();

	            File f = new File(zipfile);
	            HttpPost httpost = new HttpPost("http://stories.example/upload.php");
	            MultipartEntity entity = new MultipartEntity();
	            // Sent as the multipart field "CYPFile"; the whole response body is taken as the
	            // story's address.
	            entity.addPart("CYPFile", new FileBody(f,"application/cyp"));
	            httpost.setEntity(entity);
	            HttpResponse response = httpclient.execute(httpost);
	            HttpEntity resEntity = response.getEntity();
	            Log.d("CYP", "Login form get: " + response.getStatusLine());
	            if (resEntity != null) 
	            {
	                finalurl = EntityUtils.toString(resEntity);
	                // Characters other than ':', '/' and '.' are percent-encoded before the
	                // address goes into the JSON request and the messages.
	                finalurl = Uri.encode(finalurl, ":/.");
	                Log.d("CYP", finalurl);
	            	resEntity.consumeContent();
	            } 

	            if (entity != null) 
	            {
	            	entity.consumeContent();
	            }
	            
		        publishProgress("Choose Your Path is generating a shortened web address for your uploaded story...");

		        HttpPost shortenpost = new HttpPost("https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY");
		        shortenpost.setHeader("Content-Type", "application/json");
		        String jsonrequest = "{\"longUrl\": \"" + finalurl + "\"}";
	            HttpEntity singleentity = new StringEntity(jsonrequest);
	            shortenpost.setEntity(singleentity);
	            response = httpclient.execute(shortenpost);
	            resEntity = response.getEntity();
	            if (resEntity != null) 
	            {
	                String jres = EntityUtils.toString(resEntity);
	            	resEntity.consumeContent();
	            	// The short address is found by text search, not a JSON parser: after "id": it
	            	// takes the text between the next two quotes, so "id": "S" gives S. A reply
	            	// without "id": sets errored.
	            	int indexOfId = jres.indexOf("\"id\": ");
	            	if(indexOfId == -1)
	            	{
	            		errored = true;
	                	return null;
	            	}
	            	indexOfId+= 6;
	            	indexOfId = jres.indexOf("\"", indexOfId) + 1;
	            	shorturl = jres.substring(indexOfId, jres.indexOf("\"", indexOfId));
	            } 
	            else
	            	errored = true;
	            if (singleentity != null) 
	            {
	            	singleentity.consumeContent();
	            }
	            
			} catch (Exception e) {
				// Any failure marks the task errored, so onPostExecute shows the error toast; the
				// streams are closed quietly.
				errored = true;
				e.printStackTrace();
				IOUtils.closeQuietly(origin);
				IOUtils.closeQuietly(out);
			}
	
		    return null;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    // SD stories get their own menu resource.
	    if (!sdmode)
	    	inflater.inflate(R.layout.in_story_menu, menu);
	    else
	    	inflater.inflate(R.layout.in_story_menu_sd, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId())
	    {
        case R.id.back:
            if(!sdmode)
            	Globals.getInstance().FlurryEventWithAddParam(mStoryName+" Event", "Button", "Back Story Button");
            // Shows a fixed message only; the page does not change.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("Sam and I really appreciate your interest! :)\nWe'll be getting the paid version up very soon.").setPositiveButton("Ok", null);
        	AlertDialog alert = builder.create();
        	alert.show();
            return true;
        case R.id.restart:
        	if(!sdmode)
        		Globals.getInstance().FlurryEventWithAddParam(mStoryName+" Event", "Button", "Restart Story Button");
        	AlertDialog.Builder restartbuilder = new AlertDialog.Builder(this);
        	restartbuilder.setMessage("Are you sure you want to restart this story?")
        	       .setCancelable(false)
        	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   // StartNewPage runs at once with a slide and saves the start as the new
        	        	   // bookmark.
        	        	   nextpage = ORIGINALPAGE;
        	        	   StartNewPage();
        	                dialog.cancel();
        	           }
        	       })
        	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	       });
        	AlertDialog restartalert = restartbuilder.create();
        	restartalert.show();
            return true;
        case R.id.storylist:
        	if(!sdmode)
        		Globals.getInstance().FlurryEventWithAddParam(mStoryName+" Event", "Button", "Story List Story Button");
            // Closes this activity; the bookmark saved by StartNewPage keeps the place for the
            // next opening.
            finish();
            return true;
        case R.id.settings:
        	if(!sdmode)
        		Globals.getInstance().FlurryEventWithAddParam(mStoryName+" Event", "Button", "Settings Story Button");
	    	// On return, onRestart and onResume read the new settings and redraw the page.
	    	Intent i = new Intent(getApplicationContext(), CYOASettings.class);
	    	startActivity(i);
            return true;
        case R.id.sharestory:
        	// A new task is made for each share, since an AsyncTask can run only once.
        	ZipAndUploadTask ziptask = new ZipAndUploadTask();
        	ziptask.execute((Void[])null);
        	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

}
