/*
 * Full-screen landscape activity that shows, in a WebView, a file named by the "url" intent extra.
 * initView runs from both onCreate and onResume. Its first run reads the intent and binds the
 * views; each run then checks whether the player package is installed. If it is and a local copy
 * exists, the copy is loaded; if there is no copy, a DownloadFile task fetches it into private
 * storage and calls initView again on success. If the package is missing, an install panel with a
 * store link is shown instead.
 */
package com.dalsalix.m1move;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalsalix.util.LogLib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class RecoveryModeDemo extends Activity { 
	WebView presentationWebView;
	TableLayout noWebView ;
	TableLayout noFileView ;
	String _url;
	String _filename;
	ProgressBar pgbDownload;
	TextView txtDownload;
	Context _localContext;
	/**
	 * Lets the intent parsing and setContentView happen only once, even though initView is called
	 * on create and on every resume.
	 */
	boolean isViewInited = false;
	/**
	 * Stops a resume during a download from starting a second one; onPostExecute clears it.
	 */
	boolean isDownloading = false;

	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}

	private synchronized void initView(){

		if(isViewInited==false){
			_localContext = this;
			Intent intent = getIntent();
			_url = intent.getStringExtra("url");

			// Extract the filename from the url
			int filenameStart = _url.lastIndexOf("/");
			// The name is the text after the last '/': ".../a/b" gives "b". A url with no '/'
			// gives lastIndexOf -1, so the whole url is used.
			_filename = _url.substring(filenameStart+1);

			setContentView(R.layout.recovery_mode_demo);

			presentationWebView = (WebView)findViewById(R.id.recovery_mode_webview);
			noWebView = (TableLayout)findViewById(R.id.recovery_mode_nowebview);
			noFileView = (TableLayout)findViewById(R.id.recovery_mode_nofileview);
			pgbDownload = (ProgressBar)findViewById(R.id.pgbDownload);
			txtDownload = (TextView)findViewById(R.id.txtDownload);
			isViewInited=true;
		}

		if(isFlashAvailable(this))
		{
			// getFileStreamPath resolves into the same private files directory that openFileOutput
			// writes to, so a finished download is found here.
			File f = getBaseContext().getFileStreamPath(_filename);
			if(f.exists()){        
				presentationWebView.getSettings().setJavaScriptEnabled(true);
				presentationWebView.getSettings().setAllowFileAccess(true);
				presentationWebView.loadUrl("file://" + f.getAbsolutePath());
				presentationWebView.setVisibility(View.VISIBLE);    
			}else if(!isDownloading){
				// Download, load and show the download progress bar
				isDownloading = true;
				noFileView.setVisibility(View.VISIBLE);
				DownloadFile downloadFile = new DownloadFile();
				downloadFile.execute(_url);
			}
		}else{
			// Not available - display install
			noWebView.setVisibility(View.VISIBLE);
			Button getFlashButton = (Button)findViewById(R.id.recovery_mode_installflash);
			getFlashButton.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View view) { 
					try 
					{
						// If no app handles the market scheme, ActivityNotFoundException is thrown
						// and the web store page is opened instead.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.flashplayer")));
					}
					catch (android.content.ActivityNotFoundException anfe) 
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.adobe.flashplayer")));
					}
				}
			});
		}
	} 

	/**
	 * Looks the package up with flags 0; NameNotFoundException means it is not installed. The
	 * version name is only logged.
	 */
	public static boolean isFlashAvailable(Context ctx) 
	{
		boolean isAvailable = false;

		try
		{
			android.content.pm.PackageManager pm = ctx.getPackageManager();
			android.content.pm.PackageInfo pi = pm.getPackageInfo("com.adobe.flashplayer",0);

			String mVersion = pi.versionName;
			Log.d("Flash","Installed: " + mVersion);
			isAvailable = true;
		}
		catch (android.content.pm.PackageManager.NameNotFoundException nnfe)
		{
			Log.d("Flash","Not installed");
			isAvailable = false;
		}
		return isAvailable;
	}

	/**
	 * Downloads the url on a background thread into the private file _filename. It returns null on
	 * success or the exception text on failure.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		protected String doInBackground(String... sUrl) {
			try {
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100% progress bar
				int fileLength = connection.getContentLength();
				// download the file
				InputStream input = new BufferedInputStream(url.openStream());

				FileOutputStream fo = null;
				try {
					fo = _localContext.openFileOutput(_filename, Context.MODE_PRIVATE);
				} catch (FileNotFoundException e) {
					LogLib.Instance().insertLog(e,getClass().getName());
				}
				byte data[] = new byte[1024];
				long total = 0;

				int count;
				// Reads in 1024-byte chunks. With fileLength 4096, two full reads give total 2048,
				// which is published as 50.
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress((int) (total * 100 / fileLength));
					try {
						fo.write(data,0,count);
						fo.flush();
					} catch (Exception e) {
						LogLib.Instance().insertLog(e,getClass().getName());
						// Rethrown so that the outer catch deletes the incomplete file.
						throw e;
					}
				}

				fo.flush();
				fo.close();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
				// A part of the file is not kept, and the failure goes to onPostExecute.
				_localContext.deleteFile(_filename);
				return e.toString();
			}
			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground starts.
			pgbDownload.setVisibility(View.VISIBLE);
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// publishProgress values arrive here on the UI thread.
			pgbDownload.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isDownloading = false;
			// Load file, when it was downloaded; a failed download is tried again on the next resume

			if (result == null)
				initView();
		}
	}
}
