/*
 * Shows the story menu: a list of bundled asset stories plus own stories found in a ChooseYourPath
 * folder on external storage, ending with an entry that opens the story creator.
 * GetStoryTitlesAndAuthors builds the list and records in fields which titles came from storage.
 * The item click handler reads those fields to send the viewer either an asset path or a storage
 * path. PopulateList re-runs the scan from the lifecycle methods when storage may have changed. A
 * resume counter in shared preferences decides when the share and feedback buttons show a hint
 * bubble.
 */
package com.weltavia.chooseyourpath;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CYOAMain extends Activity
{
    
    /**
     * Default shared preferences; holds the first-run flag, the ButtonPopupLimiter counter and the
     * lightness settings migrated in onCreate.
     */
    SharedPreferences settings;
    /**
     * One editor field is reused by every write; each write takes a fresh edit() and commits it
     * right away.
     */
    SharedPreferences.Editor setedit;
    
    /**
     * True only when the last scan in GetStoryTitlesAndAuthors accepted at least one storage
     * story; while false, sdcardstorylist is not read and PopulateList rebuilds the list outright.
     */
    boolean sdused = false;
    boolean sdmounted = false;
    /**
     * The ChooseYourPath folder and its listing as seen by the last scan; PopulateList compares a
     * fresh listing against sdfiles to decide whether to rescan.
     */
    File sddirectory;
    File[] sdfiles;
    /**
     * Names of the storage folders accepted as stories, in listing order; the click handler
     * matches the clicked title against these.
     */
    String[] sdcardstorylist;
    
    /**
     * Formatted asset entries, built on the first call and reused by every later call, so the
     * bundled assets are read only once per activity instance.
     */
    Spanned[] assetsformatted = null;
    
    ListView lv;
    
    DrawCallbackButton mFeedbackButton;
    DrawCallbackButton mShareButton;
    
    /**
     * The one hint bubble shared by both buttons; whichever hint is created last is the one held
     * here.
     */
    BubblePopup mBubblePopup;
    Globals globals;
    
    Activity mContext;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Kept so the anonymous listeners below can build dialogs and start activities on this
        // activity.
        mContext = this;
        
        globals = Globals.getInstance();
        globals.SetIsAmazon(false);
        
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        globals.SetContext(getBaseContext());
        
        mFeedbackButton = (DrawCallbackButton) findViewById(R.id.TopFeedbackButton);
        mShareButton = (DrawCallbackButton) findViewById(R.id.TopShareButton);
        
        mBubblePopup = null;
        
        mShareButton.setOnDrawListener(new DrawCallbackButton.onDrawListener()
            {
                public void onDraw(DrawCallbackButton b)
                {
                    // The counter rises by one per onResume. At 10 or more the share hint shows
                    // and the counter is reset to 0, which keeps later draws from showing it
                    // again. Example: resumes one to nine do nothing here; after the tenth resume
                    // the next draw shows the hint.
                    if (settings.getInt("ButtonPopupLimiter", 1) >= 10)
                    {
                        mBubblePopup = new BubblePopup(b);
                        mBubblePopup.SetPopupMessage("Tap this button to let your friends know about Choose Your Path!");
                        mBubblePopup.show();
                        
                        setedit = settings.edit();
                        setedit.putInt("ButtonPopupLimiter", 0);
                        setedit.commit();
                    }
                }
            }
            );
        
        mFeedbackButton.setOnDrawListener(new DrawCallbackButton.onDrawListener()
        {
            public void onDraw(DrawCallbackButton b)
            {
                // The feedback hint shows only while the counter is exactly 5, so it falls halfway
                // between share hints. It never resets the counter, so it is made once and not on
                // every later draw; onPause drops it.
                if (mBubblePopup == null && settings.getInt("ButtonPopupLimiter", 1) == 5)
                {
                    mBubblePopup = new BubblePopup(mFeedbackButton);
                    mBubblePopup.SetPopupMessage("Tap this button to send us your thoughts and ideas about Choose Your path. We'd love to hear from you!");
                    mBubblePopup.show();
                }
            }
        }
        );
        
        //Show first time opening msgbox
        if (settings.getBoolean("FirstTimeVersionCode4", true))
        {
            // Shown once: the flag is cleared right after, so later launches skip it.
            ShowWelcomeMessage();
            
            setedit = settings.edit();
            setedit.putBoolean("FirstTimeVersionCode4", false);
            setedit.commit();
        }
        
        if (settings.contains("textcolorpref"))
        {
            // Migrates an old string setting on a 0 to 255 scale to an int percent under a new
            // key, then removes the old key so this runs only once. Example: "255" gives 255 / 255
            // * 100 = 100 and "0" gives 0; the int cast drops any fraction.
            int newpref = (int) (Integer.valueOf(settings.getString("textcolorpref", "204")) / 255f * 100f);
            setedit = settings.edit();
            setedit.remove("textcolorpref");
            setedit.putInt("textlightnesspref", newpref);
            setedit.commit();
        }
        
        if (settings.contains("backgroundcolorpref"))
        {
            // Same migration for the background setting, stored under its own lightness key.
            int newpref = (int) (Integer.valueOf(settings.getString("backgroundcolorpref", "0")) / 255f * 100f);
            setedit = settings.edit();
            setedit.remove("backgroundcolorpref");
            setedit.putInt("backgroundlightnesspref", newpref);
            setedit.commit();
        }
        
        // The paid flag is set to false here, so the ad keyword branch below runs on every create.
        Globals.getInstance().setIsPaidVersion(false);
        
        
        
        if (!Globals.getInstance().getIsPaidVersion())
        {
            AdView ad = (AdView) findViewById(R.id.ad);
            ad.setKeywords("Android Adventure Game Book Story Reader");
        }
        
        /** ListView Section **/
        
        
        lv = (ListView) findViewById(R.id.MainList);
        // Fills the list once now; PopulateList refreshes it later from onStart, onRestart and
        // onResume.
        lv.setAdapter(new ArrayAdapter<Spanned>(this, R.layout.list_item, GetStoryTitlesAndAuthors()));
        lv.setTextFilterEnabled(true);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
            {
                Intent i = new Intent(CYOAMain.this, CYOAViewer.class);
                
                // Keep only the title line of the clicked entry
                StringBuilder finaltext = new StringBuilder( ( (TextView) view).getText().toString());
                int index = 0;
                // Each entry is the title, a line break made from the <br> tag, then the author
                // line, so stopping at the first newline leaves just the title used for paths and
                // matching.
                while (finaltext.charAt(index) != '\n')
                {
                    ++index;
                }
                finaltext.delete(index, finaltext.length());
                
                // These are the two creator entries GetStoryTitlesAndAuthors may append as the
                // last item; which one appears depends on how far its storage scan got.
                if (finaltext.toString().contentEquals("Create Your Own Story!") || finaltext.toString().contentEquals("Create Another Story!"))
                {
                    globals.FlurryEvent("Button Click: \"Create Your Own Story\" Button");
                    
                    Intent in = new Intent(CYOAMain.this, CYOACreator.class);
                    startActivity(in);
                }
                else
                {
                    boolean sd = false;
                    
                    if (sdused)
                    {  
                        // A title that matches both an asset story and a storage folder is treated
                        // as a storage story, since any match sets sd.
                        for (int iterator = 0; iterator < sdcardstorylist.length; ++iterator)
                        {
                            if (finaltext.toString().equals(sdcardstorylist[iterator]))
                            {
                                sd = true;
                            }
                        }
                    } 
                    
                    i.putExtra("SD", sd);
                    i.putExtra("name", finaltext.toString());
                    
                    // Asset stories get a path under the stories asset folder with main.xmf;
                    // storage stories get the bare folder name with main.txt and SD set to true.
                    if (!sd)
                    {
                        globals.FlurryEventWithAddParam("Story Selected", "Story", finaltext.toString());
                        
                        i.putExtra("path", "stories/" + finaltext.toString());
                        i.putExtra("file", "main.xmf");
                    }
                    else
                    {
                        globals.FlurryEventWithAddParam("Story Selected", "Story", "SD story: " + finaltext.toString());
                        
                        i.putExtra("path", finaltext.toString());
                        i.putExtra("file", "main.txt"); 
                    }
                    
                    
                    // One title gets a notice dialog first; the viewer starts only from its Ok
                    // button, so closing the dialog any other way opens nothing.
                    if (!finaltext.toString().contentEquals("The Reddit Adventure"))
                    {
                        startActivity(i);
                    }
                    else
                    {
                        //Reddit warning
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                        builder1.setMessage("We did not write this story.  It was a group project by Reddit who left some of the branches unfinished. We included it just for fun; we will be removing it once we finish writing some more stories for you.\n\nPlease remember before rating that this is just a sample to show you what the app can do. Thanks for your patience and understanding! :)")
                            .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    startActivity(i);
                                }
                        });
                        
                        AlertDialog alert = builder1.create();
                        alert.show();
                    }
                }
            }
        });
        
        /** END ListView Section **/
        
        
        /** Top Feedback button section **/
        Button ib = (Button) findViewById(R.id.TopFeedbackButton);
        ib
            .setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                globals.FlurryEvent("Button Click: Feedback Button");
                
                // Opens a chooser for apps that handle message/rfc822, with the feedback address
                // and subject filled in and an empty body; the menu's feedback item builds the
                // same intent.
                Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent
                    .putExtra(
                    android.content.Intent.EXTRA_EMAIL,
                    new String[]{"feedback@storyapp.example"});
                emailIntent.putExtra(
                    android.content.Intent.EXTRA_SUBJECT,
                    "Feedback about Choose Your Path");
                emailIntent.putExtra(
                    android.content.Intent.EXTRA_TEXT, "");
                mContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
        });
        
        /** Top Share button section **/
        Button sb = (Button) findViewById(R.id.TopShareButton);
        sb.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    globals.FlurryEvent("Button Click: Share App Button");
                    
                    ShareClicked();
                }
            }
        );
        
    }
    
    /**
     * Not cancelable, so it closes only through a button: Ok just closes it, and Rate now opens
     * the market URL from Globals.
     */
    private void ShowWelcomeMessage()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Thanks for downloading Choose Your Path!\n\nWe are currently writing more stories and will be releasing a new one with the next update.\n\nWe welcome feedback if you have suggestions or comments, and if you enjoy the app please leave us a rating! :)")
            .setCancelable(false)
            .setPositiveButton("Ok",
            null)
            .setNegativeButton("Rate now",
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent blogIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(globals.GetMarketUrl()));
                    startActivity(blogIntent);
                }
            });
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Rebuilds the adapter when storage stories may differ from the last scan. With no storage
     * stories it always rescans, since a folder may have appeared. Otherwise it rescans only when
     * storage is readable and the folder is gone, holds a different number of entries, or has a
     * different name at some position; if storage is not mounted the current list stays.
     */
    protected void PopulateList()
    {
        if (!sdused)
        {
            lv.setAdapter(new ArrayAdapter<Spanned>(this, R.layout.list_item, GetStoryTitlesAndAuthors()));
        }
        else
        {
            // && binds tighter than ||, and sdused is already true in this branch, so the test
            // amounts to mounted or mounted read-only.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()) && sdused)
            {
                if (!sddirectory.exists())
                {
                    lv.setAdapter(new ArrayAdapter<Spanned>(this, R.layout.list_item, GetStoryTitlesAndAuthors()));
                }
                else
                {
                    // The fresh listing is compared by position against sdfiles, so a change in
                    // listing order also counts as a change.
                    File[] list = sddirectory.listFiles();
                    
                    if (list.length != sdfiles.length)
                    {
                        lv.setAdapter(new ArrayAdapter<Spanned>(this, R.layout.list_item, GetStoryTitlesAndAuthors()));
                    }
                    else
                    {
                        for (int i=0;i<sdfiles.length; ++i)
                        {
                            if (!sdfiles[i].getName().equals(list[i].getName()))
                            {
                                lv.setAdapter(new ArrayAdapter<Spanned>(this, R.layout.list_item, GetStoryTitlesAndAuthors()));
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    protected void onStart()
    {
        /**This starts a new Flurry session**/
        PopulateList();
        // Starts the Flurry session that onStop ends; the list refresh runs before it.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        /**Flurry Session End**/
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
    
    @Override
    protected void onRestart()
    {
        // Returning to the activity runs onRestart, onStart and onResume in that order, and each
        // of them calls PopulateList.
        PopulateList();
        super.onRestart();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        PopulateList();
        setedit = settings.edit();
        // Counts resumes for the button hints; a missing key starts at 0, so the first resume
        // stores 1.
        setedit.putInt("ButtonPopupLimiter", settings.getInt("ButtonPopupLimiter", 0) + 1);
        setedit.commit();
    }
    
    @Override
    protected void onDestroy()
    {
        if (mBubblePopup != null)
        {
            mBubblePopup.KillAfterWindowIsGone();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        // Clearing the field after dismissing lets the feedback hint, which needs a null field, be
        // created again on a later draw.
        if (mBubblePopup != null)
        {
            mBubblePopup.dismiss();
            mBubblePopup = null;
        }
        super.onPause();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.layout.main_menu, menu);
        
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Settings, blog, feedback and share items are handled here and return true; any other id
        // goes to the superclass.
        switch (item.getItemId())
        {
            case R.id.settings:
            {
                globals.FlurryEvent("Button Click: Settings Menu Button");
                Intent i = new Intent(CYOAMain.this, CYOASettings.class);
                startActivity(i);
                return true;
            }
            case R.id.bloglink:
            {
                globals.FlurryEvent("Button Click: Blog Menu Button");
                
                Intent blogIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://www.storyapp.example/"));
                startActivity(blogIntent);
                return true;
            }
            case R.id.feedback:
            {
                globals.FlurryEvent("Button Click: Feedback Menu Button");
                
                Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent
                    .putExtra(
                    android.content.Intent.EXTRA_EMAIL,
                    new String[]{"feedback@storyapp.example"});
                emailIntent.putExtra(
                    android.content.Intent.EXTRA_SUBJECT,
                    "Feedback about Choose Your Path");
                emailIntent.putExtra(
                    android.content.Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                return true;
            }
            case R.id.share:
            {
                ShareClicked();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void ShareClicked()
    {
        // The tapped index picks the method: 0 is email, 1 is Facebook, and any other index is the
        // generic share.
        CharSequence[] items = {"Email", "Facebook", "Other"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Share this app via...");
        
        // Backing out of the dialog without picking a method shows a short toast.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
                public void onCancel(DialogInterface dialog)
                {
                    Toast.makeText(mContext, "Cancelled Sharing Process...", Toast.LENGTH_SHORT).show();
                }
            }
        );
        
        
        builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    
                    if (item == 0)
                    {
                        SendShareEmail();
                    }
                    else
                    {
                        if (item == 1)
                        {
                            SendShareFacebook();
                        }
                        else
                        {
                            SendShareOther();
                        }
                    }
                    
                }
            }
        );
        
        AlertDialog alert = builder.create();
        
        alert.show();
        
    }
    
    private void SendShareEmail()
    {
        globals.FlurryEventWithAddParam("Button Click: Share App Button", "Share Method", "Email");
        
        Intent emailIntent = new Intent(
            android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent
            .putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this cool Android app!");
        // The body goes in as styled text built from HTML, with the market URL from Globals as a
        // link.
        emailIntent.putExtra(
            android.content.Intent.EXTRA_TEXT, Html.fromHtml("<html><body>I got a great free Android app that lets you read and create Choose Your Own Adventure stories.  I'm enjoying the app a lot and thought you might like it too, so see what you think!<br><br>It's called Choose Your Path and you can <a href=\""+ Globals.getInstance().GetMarketUrl() +"\">click here</a> to get it on your Android device right away.</body></html>"));
        
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
    
    private void SendShareFacebook()
    {
        globals.FlurryEventWithAddParam("Button Click: Share App Button", "Share Method", "Facebook");
        
        // FacebookActivity receives the finished post text, including the short market URL, in the
        // postmessage extra.
        Intent fi = new Intent(mContext.getApplicationContext(),
            FacebookActivity.class);
        fi.putExtra("postmessage", "Hey you guys, I got a great free Android app that lets you read and create Choose Your Own Adventure stories. I'm enjoying the app a lot and wanted to share it with you, so go check it out and see what you think!\n\nIt's called Choose Your Path and you can get it for your Android device by searching for \"Choose Your Path\" on the device or by clicking here: " + Globals.getInstance().GetMarketShortUrl());
        
        startActivity(fi);
    }
    
    private void SendShareOther()
    {
        globals.FlurryEventWithAddParam("Button Click: Share App Button", "Share Method", "Other");
        
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        // substring(7) drops the first seven characters of the short market URL before it is put
        // into the text.
        i.putExtra(android.content.Intent.EXTRA_TEXT, "I like this Android app \"Choose Your Path\" for Choose Your Own Adventure stories. Check it out! Search for it by name or go to "+Globals.getInstance().GetMarketShortUrl().substring(7));
        startActivity(Intent.createChooser(i, "Share this app via..."));
    }
    
    /**
     * Builds the list entries: cached asset stories, then storage stories, then one creator entry
     * last. It returns null if the asset list cannot be read or is empty. It also resets and sets
     * sdused, sddirectory, sdfiles and sdcardstorylist for the click handler and PopulateList.
     * Each entry is HTML turned into styled text: a big bold monospace title, a line break, and a
     * small italic By line.
     */
    private Spanned[] GetStoryTitlesAndAuthors()
    {
        StringBuilder preformat= new StringBuilder ("Empty");
        
        List<Spanned> finalformatted = new ArrayList<Spanned>();
        
        if (assetsformatted == null)
        {
            String[] storylist;
            
            try
            {
                storylist = getAssets().list("stories");
            }
            catch (Exception e)
            {
                Log.d("CYP", "Error on AssetManager.list()");
                return null;
            }
            
            if (storylist == null)
            {
                return null;
            }
            else if (storylist.length == 0)
            {
                return null;
            }
            
            for (CharSequence story: storylist)
            {
                preformat.delete(0, preformat.length());
                preformat.append("<big><b><tt>"+story+"</tt></b></big><br>");
                
                
                try
                {
                    // The author is the first line of author.xmf in the story's asset folder; a
                    // missing or unreadable file gives Anonymous.
                    InputStream is = getAssets().open("stories/"+story+"/author.xmf");
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    preformat.append("<small><i>By: "+br.readLine()+"</i></small>");
                    br.close();
                } 
                catch (Exception e)
                {
                    preformat.append("<small><i>By: Anonymous</i></small>");
                }
                
                finalformatted.add(Html.fromHtml(preformat.toString()));
            }
            
            assetsformatted = new Spanned[finalformatted.size()];
            
            for (int i=0; i<finalformatted.size(); ++i)
            {
                assetsformatted[i] = finalformatted.get(i);
            }
        }
        
        finalformatted.clear();
        
        for (Spanned s : assetsformatted)
        {
            finalformatted.add(s);
        }
        
        // This array, with "Create Your Own Story!" last, is what the early returns below give
        // back when storage has no usable folder.
        finalformatted.add(Html.fromHtml("<big><b><tt>Create Your Own Story!</tt></b></big><br><small>It's really simple! Click here to get started.</small>"));
        
        Spanned[] formatted = new Spanned[finalformatted.size()];
        for (int i=0; i<finalformatted.size(); ++i)
        {
            formatted[i] = finalformatted.get(i);
        }
        
        // Removes that entry again so storage stories can be appended and "Create Another Story!"
        // added after them.
        finalformatted.remove(finalformatted.size()-1);
        
        // Reset before scanning so a story folder that has since vanished is no longer treated as
        // present.
        sdmounted = false;
        sdused = false;
        
        
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()))
        {
            sdmounted = true;
            File[] filelist = Environment.getExternalStorageDirectory()
                .listFiles();
            File maindir = null;
            
            // listFiles returns null if the storage root cannot be read; the list then has no own
            // stories.
            if (filelist == null)
            {
                return formatted;
            }
            for (File f : filelist)
            {
                // Only a directory named exactly ChooseYourPath at the storage root is searched.
                if (f.getName().equals("ChooseYourPath") && f.isDirectory())
                {
                    maindir = f;
                    break;
                }
            }
            
            if (maindir == null)
            {
                return formatted;
            }
            
            sddirectory = maindir;
            
            filelist = maindir.listFiles();
            // Kept as the snapshot PopulateList compares against.
            sdfiles = filelist;
            int numdirectories = 0;
            
            for (File f : filelist)
            {
                if (f.isDirectory())
                {
                    ++numdirectories;
                }
            }
            
            if (numdirectories == 0)
            {
                return formatted;
            }
            
            //GetSDCardStories
            int numsdcardstories = 0;
            
            // Sized to the directory count as an upper bound, since only folders holding main.txt
            // are kept; only the first numsdcardstories slots get filled.
            String[] possiblestorynames = new String[numdirectories];
            
            for (File f : filelist)
            {
                boolean goodstory = false;
                
                if (f.isDirectory())
                {
                    File[] indirectory = f.listFiles();
                    File author = null;
                    
                    // A folder counts as a story when it holds a file named main.txt; author.txt
                    // is optional.
                    for (File g : indirectory)
                    {
                        if (g.getName().equals("main.txt") && g.isFile())
                        {
                            goodstory = true;
                        }
                        else
                        {
                            if (g.getName().equals("author.txt") && g.isFile())
                            {
                                author = g;
                            }
                        }
                    }
                    
                    if (goodstory)
                    {
                        // sdused is set only here, so it is true exactly when at least one storage
                        // story was accepted.
                        sdused = true;
                        possiblestorynames[numsdcardstories] = f.getName();
                        
                        preformat.delete(0, preformat.length());
                        preformat.append("<big><b><tt>"+possiblestorynames[numsdcardstories]+"</tt></b></big><br>");
                        
                        if (author != null)
                        {
                            // An empty author.txt gives Anonymous; if reading a non-empty one
                            // fails, the entry gets no By line at all.
                            if (author.length() > 0)
                            {
                                try
                                {
                                    BufferedReader br = new BufferedReader(new FileReader(author));
                                    preformat.append("<small><i>By: "+br.readLine()+"</i></small>");
                                    br.close();
                                } 
                                catch (Exception e)
                                {
                                    Log.d("CYP", "Author file problem");
                                }
                            }
                            else
                            {
                                preformat.append("<small><i>By: Anonymous</i></small>");
                            }
                        }
                        else
                        {
                            preformat.append("<small><i>By: Anonymous</i></small>");
                        }
                        
                        finalformatted.add(Html.fromHtml(preformat.toString()));
                        
                        ++numsdcardstories;
                    }
                }
                
                
                
            }
            
            // Copies only the filled slots. With no accepted story the field keeps its old value,
            // but sdused stays false so it is not read.
            if (numsdcardstories > 0)
            {
                sdcardstorylist = new String[numsdcardstories];
                
                for (int i=0;i<numsdcardstories;++i)
                {
                    sdcardstorylist[i] = possiblestorynames[i];
                }
            }
            
            
        }
        
        // Reached when storage is not mounted, or when it has folders to check, so the last entry
        // is "Create Another Story!" even if no storage story was accepted.
        finalformatted.add(Html.fromHtml("<big><b><tt>Create Another Story!</tt></b></big><br><small>It's really simple! Click here to get started.</small>"));
        
        formatted = new Spanned[finalformatted.size()];
        for (int i=0; i<finalformatted.size(); ++i)
        {
            formatted[i] = finalformatted.get(i);
        }
        
        return formatted;
    }
}
