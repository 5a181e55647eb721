/*
 * Both buttons create a new story folder on external storage, inside a ChooseYourPath folder found
 * or made at the storage root. The folder is named after the title field, filled with starter text
 * copied from the app assets, and given an author.txt holding the author field. Each click runs
 * the same order: check that storage is mounted, require a title, find or make the root folder,
 * make the story folder, copy the assets, write the author, show a toast and finish. The first
 * button also copies template.txt; the second skips it and opens a web page before finishing.
 * Analytics sessions are paired with onStart and onStop.
 */
package com.weltavia.chooseyourpath;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public class CYOACreator extends Activity {
	/**
	 * The activity itself, set in onCreate; the click handlers use it for toasts, view lookups and
	 * finish.
	 */
	Context mContext;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.creator);
        Button createcyoa = (Button) findViewById(R.id.creatorbutton);
        createcyoa.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		// MEDIA_MOUNTED means the storage is mounted with read and write access; any other
        		// state shows the toast in the else branch.
        		String state = Environment.getExternalStorageState();

        		if (Environment.MEDIA_MOUNTED.equals(state)) {
        			String storytitle = ((TextView)((Activity)mContext).findViewById(R.id.titleedittext)).getText().toString();
        			// Only an empty title is refused; a title of spaces passes.
        			if (storytitle.contentEquals("")) {
    					Toast.makeText(mContext, "I need a story title from you!" , Toast.LENGTH_SHORT).show();
    					return;
        			}
        			File mainpath = Environment.getExternalStorageDirectory();
        			// listFiles returns null if the directory cannot be read; the folder is then
        			// looked for as if the storage were empty.
        			File[] filelist = mainpath.listFiles();
        			if (filelist == null)
        				filelist = new File[0];
        			File maindir = null;
        			// Only a directory named exactly ChooseYourPath matches; a plain file of that
        			// name is skipped, and mkdirs below then returns false.
        			for (File n : filelist) {
        				if ((n.getName().equals("ChooseYourPath")) && (n.isDirectory())) {
        					maindir = n;
        					break;
        				}
        			}
        			if (maindir == null) {
        				File maindirtemp = new File(mainpath.getPath()+"/ChooseYourPath");
        				try {
        					// mkdirs also makes any missing parents and returns false, rather than
        					// throwing, when it cannot create the folder.
        					if (maindirtemp.mkdirs()) {
        						maindir = maindirtemp;
        					}
        					else {
        						Toast.makeText(mContext, "Directory creation error. Unknown problem. (USB storage on?)" , Toast.LENGTH_SHORT).show();
        						return;
        					}
        				} catch (SecurityException e) {
        					Toast.makeText(mContext, "Directory creation error (Security Manager problem?)" , Toast.LENGTH_SHORT).show();
        					return;
        				}
        			}
        			// The title is used as typed as a path segment, so a title containing a slash
        			// makes nested folders through mkdirs.
        			File storydir = new File(maindir.getPath()+"/"+storytitle);
    				try {
    					// mkdirs returns false when the folder already exists, so an existing
    					// story is never written into; the later file writes rely on this fresh
    					// folder.
    					if (!storydir.mkdirs()) {
    						Toast.makeText(mContext, "Story directory creation error. (This story directory may already exist or the title may contain invalid characters/symbols)" , Toast.LENGTH_LONG).show();
    						return;
    					}
    				} catch (SecurityException e) {
    					Toast.makeText(mContext, "Story directory creation error (Security Manager problem?)" , Toast.LENGTH_SHORT).show();
    					return;
    				}
    				// A failed copy shows its own toast inside ReadAssetAndCopyToFile but does not
    				// stop the remaining steps.
    				ReadAssetAndCopyToFile("main.txt", storydir.getPath()+"/main.txt");
                	ReadAssetAndCopyToFile("page2.txt", storydir.getPath()+"/page2.txt");
    				ReadAssetAndCopyToFile("The Store.txt", storydir.getPath()+"/The Store.txt");
    				ReadAssetAndCopyToFile("template.txt", storydir.getPath()+"/template.txt");
    				String authortext = ((TextView)((Activity)mContext).findViewById(R.id.authoredittext)).getText().toString();
            		RandomAccessFile raf = null;
            		try {
                		// Mode "rws" writes content and metadata straight through to the device.
                		// It does not truncate, but the file is new because the directory was just
                		// created. The name is written as UTF-8, the list's reading charset.
                		raf = new RandomAccessFile(storydir.getPath()+"/author.txt", "rws");
                    	raf.write(authortext.getBytes("UTF-8"));
                    	raf.close();
            		} catch (Exception e) {
            			// closeQuietly accepts null, which covers the constructor throwing before
            			// raf was set.
            			IOUtils.closeQuietly(raf);
    					Toast.makeText(mContext, "Author file creation error (Security Manager problem?)" , Toast.LENGTH_SHORT).show();
            			return;
            		}
                	Toast.makeText(mContext, "Story \"" + storytitle + "\" created!" , Toast.LENGTH_LONG).show();
                	((Activity)mContext).finish();

        		} else {
					Toast.makeText(mContext, "External storage not available right now (USB storage on?)" , Toast.LENGTH_SHORT).show();
        			return;
        		}
        	}
        });
        
        // Repeats the first handler step for step, except that template.txt is not copied and a
        // web page is opened after the success toast.
        Button createandvisitcyoa = (Button) findViewById(R.id.creatorvisitbutton);
        createandvisitcyoa.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		String state = Environment.getExternalStorageState();

        		if (Environment.MEDIA_MOUNTED.equals(state)) {
        			String storytitle = ((TextView)((Activity)mContext).findViewById(R.id.titleedittext)).getText().toString();
        			if (storytitle.contentEquals("")) {
    					Toast.makeText(mContext, "I need a story title from you!" , Toast.LENGTH_SHORT).show();
    					return;
        			}
        			File mainpath = Environment.getExternalStorageDirectory();
        			File[] filelist = mainpath.listFiles();
        			if (filelist == null)
        				filelist = new File[0];
        			File maindir = null;
        			for (File n : filelist) {
        				if ((n.getName().equals("ChooseYourPath")) && (n.isDirectory())) {
        					maindir = n;
        					break;
        				}
        			}
        			if (maindir == null) {
        				File maindirtemp = new File(mainpath.getPath()+"/ChooseYourPath");
        				try {
        					if (maindirtemp.mkdirs()) {
        						maindir = maindirtemp;
        					}
        					else {
        						Toast.makeText(mContext, "Directory creation error. Unknown problem. (USB storage on?)" , Toast.LENGTH_SHORT).show();
        						return;
        					}
        				} catch (SecurityException e) {
        					Toast.makeText(mContext, "Directory creation error (Security Manager problem?)" , Toast.LENGTH_SHORT).show();
        					return;
        				}
        			}
        			File storydir = new File(maindir.getPath()+"/"+storytitle);
    				try {
    					if (!storydir.mkdirs()) {
    						Toast.makeText(mContext, "Story directory creation error. (This story directory may already exist or the title may contain invalid characters/symbols)" , Toast.LENGTH_LONG).show();
    						return;
    					}
    				} catch (SecurityException e) {
    					Toast.makeText(mContext, "Story directory creation error (Security Manager problem?)" , Toast.LENGTH_SHORT).show();
    					return;
    				}
    				ReadAssetAndCopyToFile("main.txt", storydir.getPath()+"/main.txt");
                	ReadAssetAndCopyToFile("page2.txt", storydir.getPath()+"/page2.txt");
    				ReadAssetAndCopyToFile("The Store.txt", storydir.getPath()+"/The Store.txt");
    				String authortext = ((TextView)((Activity)mContext).findViewById(R.id.authoredittext)).getText().toString();
            		RandomAccessFile raf = null;
            		try {
                		raf = new RandomAccessFile(storydir.getPath()+"/author.txt", "rws");
                    	raf.write(authortext.getBytes("UTF-8"));
                    	raf.close();
            		} catch (Exception e) {
            			IOUtils.closeQuietly(raf);
    					Toast.makeText(mContext, "Author file creation error (Security Manager problem?)" , Toast.LENGTH_SHORT).show();
            			return;
            		}
                	Toast.makeText(mContext, "Story \"" + storytitle + "\" created!" , Toast.LENGTH_LONG).show();
                	Intent blogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.blog.example/2011/03/writing-your-own-choose-your-own.html"));
                	// Started before finish so the page is launched while this activity is still
                	// running.
                	startActivity(blogIntent);
                	((Activity)mContext).finish();

        		} else {
					Toast.makeText(mContext, "External storage not available right now (USB storage on?)" , Toast.LENGTH_SHORT).show();
        			return;
        		}
        	}
        });
    }
    
    /**
     * Copies one asset to a new file by reading it fully into memory as text and writing it back
     * out; returns true on success and false after logging and a toast.
     */
    private boolean ReadAssetAndCopyToFile(String assetname, String filename) {
    	StringWriter writer =  new StringWriter();
    	boolean success;
    	InputStream in = null;
    	RandomAccessFile raf = null;
    	try {
    	    in = getAssets().open(assetname);
    	    // Copying an InputStream into a Writer decodes the bytes with the platform default
    	    // charset.
    	    IOUtils.copy(in, writer);
    	    in.close();
    		// "rws" does not truncate, which is fine because the target lies in a folder that was
    		// just created.
    		raf = new RandomAccessFile(filename, "rws");
        	// writeBytes writes only the low eight bits of each char, so only single-byte
        	// characters come out unchanged.
        	raf.writeBytes(writer.toString());
        	raf.close();
    		success = true;
    	} catch (Exception e) {
    		// Log.d throws on a null message, and some exceptions have none, hence String.valueOf.
    		Log.d("CYP", String.valueOf(e.getMessage()));
    		// Either stream may still be null, depending on which step threw; closeQuietly ignores
    		// null and any close error.
    		IOUtils.closeQuietly(in);
    		IOUtils.closeQuietly(raf);
			Toast.makeText(mContext, "Story directory creation error (Security Manager problem?)" , Toast.LENGTH_SHORT).show();
    		success = false;
    	}
    	return success;
    }
    
    @Override
	protected void onStart() {
		// Register flurry session start
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Register flurry session end
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

}
