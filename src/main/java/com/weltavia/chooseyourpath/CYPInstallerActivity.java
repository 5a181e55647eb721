/*
 * Installs a story package handed to the app either by a VIEW intent carrying an http or file URI,
 * or by the LOAD_CYP action carrying a package name that is appended to a fixed download base.
 * onCreate takes the last path segment as the package file name and strips its extension to get
 * the story name. It passes both to the prompt, which asks before installing or overwriting.
 * Confirming starts DownloadFileAsync. That task copies the package into the ChooseYourPath folder
 * on external storage, unzips it into a folder named after the story, and for non-file sources may
 * fetch and store a short share link. When the task completes, onPostExecute launches CYOAMain and
 * finishes.
 */
package com.weltavia.chooseyourpath;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CYPInstallerActivity extends Activity {
	
	Context mContext;
	
	public void onCreate(Bundle info)
	{
	    super.onCreate(info);

	    // Kept so the dialogs, toasts and the inner AsyncTask can reach this activity as a
	    // Context; doInBackground also casts it back to Activity.
	    mContext = this;

        // Get the intent
        Intent intent = getIntent();
        String story = null;

        // content to install via intents
        // "android.intent.action.VIEW"
        // "com.weltavia.chooseyourpath.LOAD_CYP"
        
        String action = intent.getAction();
        
        // Only the two actions below are handled; for any other action onCreate returns with no
        // message and without finishing.
        if (action.contentEquals("android.intent.action.VIEW"))
        {
        	String scheme = intent.getScheme();
			if(scheme == null)
			{
				Toast.makeText(this, "Problem installing story...", Toast.LENGTH_SHORT).show();
				this.finish();
			}
			else
			{
				// accept support for file:/// and http
				if (intent.getDataString() != null)
				{

					// Decoded here and re-encoded with Uri.encode in doInBackground, so a name
					// like My%20Story.cyp shows in the prompt as My Story.
					story = Uri.decode(intent.getDataString());
				}

				if (story == null)
				{
					Toast.makeText(this, "Problem installing story...", Toast.LENGTH_SHORT).show();
					this.finish();
				}
				else
				{
					//Check scheme of generalized Uri to determine type of Uri incoming
					//scheme will be "http" or "file"
					if (scheme.compareToIgnoreCase("http") == 0)
					{
						//found "http" string
						String fullstoryname = story.substring(story.lastIndexOf('/') + 1);
	    				String shortstoryname = FilenameUtils.removeExtension(fullstoryname);
	    				InternetDownloadAndExtractPrompt(story, fullstoryname, shortstoryname);
					} 
					else if (scheme.compareTo("file") == 0)
					{
						//found file
						String fullstoryname = story.substring(story.lastIndexOf('/') + 1);
	    				String shortstoryname = FilenameUtils.removeExtension(fullstoryname);
	    				// The file URI goes to the same download task, since java.net.URL and
	    				// copyURLToFile read file: URLs as well as http ones.
	    				InternetDownloadAndExtractPrompt(story, fullstoryname, shortstoryname);
					}
					else
					{
						// Any other scheme ends here, including https, because the checks above
						// match only http ignoring case and file exactly.
						Toast.makeText(this, "Unsupported story install attempt", Toast.LENGTH_SHORT).show();
						this.finish();
					}
				}
			}
        }
        else if (action.contentEquals("com.weltavia.chooseyourpath.LOAD_CYP"))
        {
        	// The extra holds a package name such as Story.cyp that is appended to the download
        	// base below; any leading folders stay in the URL but are stripped from fullstoryname.
        	if (intent.getStringExtra("story") != null)
            {
                // get story package from intent.getStringExtra("story"). For example;
                // "Story.cyp"
            	//Use decode to undo any encoding done by web
                story = Uri.decode(intent.getStringExtra("story"));
            }
        	if (story == null)
			{
				Toast.makeText(this, "Problem installing story...", Toast.LENGTH_SHORT).show();
				this.finish();
			}
			else
			{
				//Parse out shortstoryname from story here, since story at this point
				//contains just the .cyp package name
				String fullstoryname = story.substring(story.lastIndexOf('/') + 1);
				String shortstoryname = FilenameUtils.removeExtension(fullstoryname);
				String storyUrl = "http://downloads.example/stories/" + story;
				InternetDownloadAndExtractPrompt(storyUrl, fullstoryname, shortstoryname);
			}

        }
	}
	
	private void InternetDownloadAndExtractPrompt(String inurl, String infilename, String instoryname)
	{
		// Checked before the prompt is shown so the user is told at once; onPreExecute checks
		// again when the download starts.
		boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (!isSDPresent)
    	{
    		//No SD card; Tell user and Return
    		Toast.makeText(mContext, "External storage unavailable...", Toast.LENGTH_SHORT).show();
    		finish();
    	}
		else
		{
			String alertmessage;
			
			File f = new File(Environment.getExternalStorageDirectory().getPath() + "/ChooseYourPath/" + instoryname);

            // An existing story folder only changes the wording; extraction writes over matching
            // files and leaves other files in place.
            if (f.exists())
            { 
               alertmessage = "Would you like to overwrite the story \"" + instoryname + "\" with this version?";
            }
            else
            {
               alertmessage = "Would you like to install the story \"" + instoryname + "\"?";
            }
			    
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Story Installer");
			builder.setMessage(alertmessage).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Argument order matters: doInBackground reads the URL, the package file name
					// and the story name as sarray[0], [1] and [2].
					new DownloadFileAsync().execute(inurl, infilename, instoryname);

				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					Toast.makeText(mContext, "Cancelled Story Installation...", Toast.LENGTH_SHORT).show();
					// Choosing No and cancelling with back both finish with the same message
					// before anything is written to storage.
					finish();
					dialog.cancel();
				}
			})
			.setOnCancelListener( new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(mContext, "Cancelled Story Installation...", Toast.LENGTH_SHORT).show();
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
	    //Lock orientation to the current one
		updateOrientationConfiguration(this);
	    // Requests the current orientation on every resume, so the screen stays as it was when the
	    // installer came up.
	    super.onResume();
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
		// Any other orientation value leaves the requested orientation unchanged.
		if (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
		    //	Set portrait orientation
			c.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);							
		}
	}

	/**
	 * Parameters are the three strings from the prompt, progress values are messages for the
	 * dialog, and the Boolean result picks the final toast.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, Boolean>{
		private ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			
			
			if (!isSDPresent)
        	{
        		//No SD card; Tell user and Return
        		Toast.makeText(mContext, "External storage unavailable...", Toast.LENGTH_SHORT).show();
        		// AsyncTask does not call onPostExecute for a cancelled task, so pd is not touched
        		// while null and the activity is finished here instead.
        		cancel(true);
        		finish();
        	}
        	else
        	{
	            pd = new ProgressDialog(mContext);
	            pd.setTitle("Please Wait...");
	            pd.setMessage("Choose Your Path is downloading this story...");
	            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface arg0) {
	                	// Cancelling sends the result to onCancelled rather than onPostExecute, so
	                	// the toast and finish happen here.
	                	cancel(true);
	                	Toast.makeText(mContext, "Cancelled Story Installation...", Toast.LENGTH_SHORT).show();
	                	finish();
	                }
	            });
	            pd.show();
        	}
		}

		@Override
		protected Boolean doInBackground(String... sarray) {
			
			Boolean returnflag = false;
			ZipFile zipfile = null;
			
			try {
	            URL url = new URL(Uri.encode(sarray[0],":/."));
	            File basedir = new File(Environment.getExternalStorageDirectory().getPath() + "/ChooseYourPath/");
	            String zipstring = Environment.getExternalStorageDirectory().getPath() + "/ChooseYourPath/" + sarray[1];
	    		String zipdir = Environment.getExternalStorageDirectory().getPath() + "/ChooseYourPath/" + sarray[2] + "/";
	    		Boolean isOriginal = false;

	    		//Story package and story directory must stay inside the ChooseYourPath folder
	    		if (!isInsideFolder(basedir, new File(zipstring)) || !isInsideFolder(basedir, new File(zipdir)))
	    		{
	    			// A name containing ../ resolves outside the ChooseYourPath folder and fails
	    			// the check, so nothing is downloaded or written.
	    			return false;
	    		}
	    		
	    		File f = new File(zipstring);
	    		
	    		// The package is first written beside the story folders as ChooseYourPath/<package
	    		// name>, replacing any earlier copy.
	    		FileUtils.copyURLToFile(url, f);

	    		int count;
				
				publishProgress("Choose Your Path is extracting files from the story package...");
				
				File storydir = new File(zipdir);
				
				// Read before mkdirs creates the folder, since afterwards it would always exist.
				if (storydir.exists())
				{
					//story directory was already present before this install
					isOriginal = true;
				}
						
				storydir.mkdirs();
				
	    			zipfile = new ZipFile(zipstring);
	    			Enumeration<? extends ZipEntry> e = zipfile.entries();
	    				
	    			while (e.hasMoreElements()) {
	    				ZipEntry entry = e.nextElement();

	    				//Skip entries whose path would leave the story directory
	    				File outfile = new File(zipdir + entry.getName());
	    				// Each entry is kept only if its resolved path lies under the story
	    				// folder; the appended separator stops a sibling such as Story2 from
	    				// matching Story.
	    				if (!outfile.getCanonicalPath().startsWith(storydir.getCanonicalPath() + File.separator)) {
	    					continue;
	    				}
	    				//Directory entries become folders, and each file gets its parent folders
	    				if (entry.isDirectory()) {
	    					outfile.mkdirs();
	    					continue;
	    				}
	    				// Needed when the archive lists files without separate directory entries.
	    				outfile.getParentFile().mkdirs();

	    				BufferedInputStream is1 = new BufferedInputStream(zipfile.getInputStream(entry));

	    				int BUFFER = 2048;
	    				byte data[] = new byte[BUFFER];
	    				
	    				FileOutputStream fos = new FileOutputStream(outfile);
	    				BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
	    				while ((count = is1.read(data, 0, BUFFER)) != -1) {
	    					dest.write(data, 0, count);
	    				}
	    				//Clean up output
	    				dest.flush();
	    				// Forces the written bytes to storage before the stream is closed.
	    				fos.getFD().sync();
	    				dest.close();
	    				is1.close();
	    			}
	    			zipfile.close();
	    		    			
	    			// A folder that existed before this install gets no marker; a newly created
	    			// folder gets an empty not.aut file.
	    			if (isOriginal)
	    			{
	    				returnflag = true;
	    			}
	    			else
	    			{
	    				File versionmarker = new File(zipdir + "not.aut");
			    		versionmarker.createNewFile();
	    			}
	    			
	    			
			// For a file source whose copy exists, the copy is deleted and the method returns at
			// once, so the short link step runs only for other sources.
			if (sarray[0].toLowerCase().startsWith("file://") && f.exists())
			{
				//Only delete zip file if source is file
				f.delete();
				return true;
			}
			else
			{

				//move zipped file to story dir
				if (f.exists())
				{
					// The package keeps its name inside the story folder, which is where the error
					// path below looks for it as zipdir plus sarray[1].
					f.renameTo(new File(zipdir,f.getName()));
				}
			}
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(((Activity)mContext).getBaseContext());
			
			// A short link already stored under this story's key skips the network request on
			// reinstall.
			if (settings.contains(sarray[2] + "_last_share_story_shorturl"))
			{
				returnflag = true;
			}
			else
			{

				publishProgress("Choose Your Path is tying up loose ends...");
				
					String returnurl = null;
					String longurl = Uri.encode(sarray[0],":/.");
					boolean parseerror = false;
				
					HttpPost httpost = new HttpPost("https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY");
					httpost.setHeader("Content-Type", "application/json");
				
					String jsonrequest = "{\"longUrl\": \"" + longurl + "\"}";
					StringEntity singleentity = new StringEntity(jsonrequest); 
					httpost.setEntity(singleentity);
				    
					HttpResponse httpres = null;
					try {
						// An IOException leaves httpres null, which the next line sends down the
						// same path as an unparsable reply.
						httpres = new DefaultHttpClient().execute(httpost);
					} catch (IOException ex) {
						//The short link is optional: a failed request is handled like a parse error
						ex.printStackTrace();
					}
					HttpEntity resEntity = httpres == null ? null : httpres.getEntity();
					if (resEntity != null) {    
						
						String jres = EntityUtils.toString(resEntity);
	
						resEntity.consumeContent();
						
						//Lightweight JSON parsing of the "id" field:
						int indexOfId = jres.indexOf("\"id\": ");
						// The match text "id": plus its space is six characters, so indexOfId + 6
						// lands on the value's opening quote; for "id": "abc" the substring is
						// abc. A reply without the space after the colon is not found and counts
						// as a parse error.
						if (indexOfId == -1)
						{
							parseerror = true;
						}
						else
						{
							//Jump index past match, then find following quotes
							indexOfId = indexOfId + 6;
							int startindex = jres.indexOf("\"",indexOfId) + 1; //forward+1 past \"
							int endindex = jres.indexOf("\"",startindex); //start at index just past quote mark
							returnurl = jres.substring(startindex,endindex);
						}						
					} else
					{
						parseerror = true;
					}
					if (singleentity != null) {
						singleentity.consumeContent();
					}
			
					// Without a short link, only the package copy in the story folder is removed;
					// the install still reports success.
					if (parseerror || returnurl == null)
					{
						//If there is an error with this feature, remove the .cyp file
						// from the story directory
						File storypackage = new File(zipdir + sarray[1]);
						
		            	if (storypackage.exists())
		            	{
		            		storypackage.delete();
		            	}

		            	returnflag = true;

					}
					else
					{
						//If no parse error, save to preferences.					
						SharedPreferences.Editor setedit;
						// Stores the encoded long URL and the short link under keys prefixed with
						// the story name; the short link key is the one tested above.
						setedit = settings.edit();
						setedit.putString(sarray[2] + "_last_share_story_url", longurl);
						setedit.putString(sarray[2] + "_last_share_story_shorturl", returnurl);
						setedit.commit();
						
						returnflag = true;
					}
			}
			} catch (Exception e) {
                e.printStackTrace();
				// Any failure in download, extraction or file handling ends here; closeQuietly
				// ignores a null zipfile, which is the case when the failure comes before the
				// archive is opened.
				IOUtils.closeQuietly(zipfile);
				returnflag = false;
            }
			return returnflag;
		} //do in background

		/**
		 * Canonical paths resolve .. and links; the trailing separator means neither the base
		 * folder itself nor a sibling with the same name prefix counts as inside.
		 */
		private boolean isInsideFolder(File base, File target) throws IOException {
			String basepath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basepath);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Shows the message passed to publishProgress, so the user sees the extraction and
			// link stages.
			pd.setMessage(progress[0]);
	     }

		
		@Override
		protected void onPostExecute(Boolean result) {
			// On success and on failure alike, the main screen is started and the installer
			// finishes.
			pd.dismiss();
			if ((result) == false)
			{
				Toast.makeText(mContext, "Problem installing story.", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(mContext, "Story successfully installed.", Toast.LENGTH_LONG).show();
			}
			//Start new activity and finish();
			Intent i = new Intent(mContext,CYOAMain.class);
			mContext.startActivity(i);
			finish();
		}
	}
}
