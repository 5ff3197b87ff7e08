/*
 * Downloads one URI to a file per queued request and reports each stage as a local broadcast:
 * BC_DOWNLOADING, BC_PROGRESS, then BC_DOWNLOADED, BC_ERROR or BC_CANCELLED. Each broadcast
 * carries a copy of the request's extras plus EXTRA_FROM_URI. onStartCommand runs on the main
 * thread before a request is queued, and that is where cancel requests take effect. onHandleIntent
 * runs later on the worker thread, one request at a time, and calls downloadToFile, which holds a
 * wifi lock and hands the transfer to DownloadHelper together with a ProgressListener. The
 * volatile fields cancelled, currentUri and currentTimestamp are shared between those two threads,
 * and the listener's own flag is how a cancel reaches a transfer already under way.
 */
package com.dalrinor.koleksilagubugis;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

//******************************************************************************************************************************************************************************************************************************
//* DOWNLOADER
//******************************************************************************************************************************************************************************************************************************
public class FileDownloader extends IntentService
	{
	/**
	 * Sent as a start intent with EXTRA_FROM_URI and optionally EXTRA_TIMESTAMP; onStartCommand
	 * acts on it at once, and onHandleIntent drops it when it reaches the queue.
	 */
	public final static String ACTION_CANCEL = "com.dalrinor.koleksilagubugis.FileDownloader.action.CANCEL";
	
	/**
	 * Request extras read in onHandleIntent; the same keys return in broadcasts, where
	 * EXTRA_FROM_URI and EXTRA_TO_PATH are put after the copied extras and so replace the
	 * request's values.
	 */
	public final static String EXTRA_FROM_URI = "com.dalrinor.koleksilagubugis.extra.FROM_URI";
	public final static String EXTRA_ACCEPT_HEADER = "com.dalrinor.koleksilagubugis.extra.ACCEPT_HEADER";
	public final static String EXTRA_TO_PATH = "com.dalrinor.koleksilagubugis.extra.TO_PATH";
	public final static String EXTRA_OVERWRITE = "com.dalrinor.koleksilagubugis.extra.OVERWRITE";
	/**
	 * Distinguishes requests for the same URI so an older cancel can be ignored; 0 means no
	 * timestamp and switches the comparison off.
	 */
	public final static String EXTRA_TIMESTAMP = "com.dalrinor.koleksilagubugis.extra.TIMESTAMP";
	/**
	 * Set only on outgoing broadcasts: the error text on BC_ERROR, the byte counts on BC_PROGRESS.
	 */
	public final static String EXTRA_ERROR_MESSAGE = "com.dalrinor.koleksilagubugis.extra.ERROR_MESSAGE";
	public final static String EXTRA_PROGRESS_BYTES = "com.dalrinor.koleksilagubugis.extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = "com.dalrinor.koleksilagubugis.extra.TOTAL_BYTES";
	/**
	 * Read as a string list and passed to DownloadHelper unchanged; null when the request has
	 * none.
	 */
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalrinor.koleksilagubugis.extra.UNACCEPTABLE_MIME_TYPES";
	
	/**
	 * Every broadcast action below is sent through broadcastManager with CATEGORY_DEFAULT added.
	 */
	public final static String BC_CANCELLED = "com.dalrinor.koleksilagubugis.FileDownloader.broadcast.CANCELLED";
	public final static String BC_DOWNLOADED = "com.dalrinor.koleksilagubugis.FileDownloader.broadcast.DOWNLOADED";
	public final static String BC_DOWNLOADING = "com.dalrinor.koleksilagubugis.FileDownloader.broadcast.DOWNLOADING";
	public final static String BC_ERROR = "com.dalrinor.koleksilagubugis.FileDownloader.broadcast.ERROR";
	public final static String BC_PROGRESS = "com.dalrinor.koleksilagubugis.FileDownloader.broadcast.PROGRESS";
	
	//*************************************************************************************************************************************************************
	//* class members
	//*************************************************************************************************************************************************************
	private volatile boolean cancelled;
	/**
	 * The worker thread sets these per request, and onStartCommand reads them on the main thread
	 * to match cancels, which is why they are volatile.
	 */
	private volatile String currentUri;
	/**
	 * Stays 0 when the request carried no EXTRA_TIMESTAMP.
	 */
	private volatile long currentTimestamp;
	/**
	 * Null until onCreate runs.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download; onStartCommand and onDestroy set its flag so that onProgress
	 * reports the stop.
	 */
	ProgressListener progressListener;
	
	//*************************************************************************************************************************************************************
	//* constructor
	//*************************************************************************************************************************************************************
	public FileDownloader()
		{
		// The name labels the IntentService worker thread.
		super("FileDownloader");
		}
	
	//*************************************************************************************************************************************************************
	//* download file method
	//*************************************************************************************************************************************************************
	private File downloadToFile(String fromUri, String
	toPath,String acceptHeader,Collection<String> unacceptableMimeTypes,boolean overwrite,Intent bcIntent)
		{
		// A null result makes onHandleIntent skip BC_DOWNLOADED.
		if(fromUri == null || toPath == null)
			return(null);
		
		// If toPath is an existing directory, the file name is derived from the URI; otherwise
		// toPath is the target file itself. For example, directory /sdcard/Music with a URI ending
		// in song.mp3 gives /sdcard/Music/song.mp3.
		File tofile = new File(toPath); // if no filename is provided (to path is a directory)
		if(tofile.isDirectory())
			{
			String filename = URLUtil.guessFileName(fromUri,null,null); // use the default filename determination method
			
			if(filename == null)
				{
				// Thrown before the wifi lock exists, so there is nothing to release. Because it
				// is not an IOException, no BC_ERROR broadcast is sent for it.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename)); // throw exception
				}
		
			tofile = new File(tofile,filename);
			}
		
		// An existing file is returned as if it had been downloaded, so the caller still sends
		// BC_DOWNLOADED, with no transfer and no BC_DOWNLOADING; onHandleIntent defaults overwrite
		// to true.
		if(!overwrite && tofile.exists()) // if specified, do not overwrite files that already exist
			{
			return(tofile);
			}
		
		//**********************************************************************************************************************************************************
		//* enable wifi lock, if possible
		//**********************************************************************************************************************************************************
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Created outside the try, but acquired only inside it, so the finally block releases it
		// on every exit once a transfer has been attempted.
		WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"Andromo-FileDownloader");
		
		try
			{
			if(null!=wifiLock)
				{
				// Without reference counting, the single release in finally frees the lock however
				// many times acquire ran.
				wifiLock.setReferenceCounted(false);
				
				try
					{
					wifiLock.acquire(); // lock wifi access (if possible)
					}
				catch(UnsupportedOperationException e)
					{
					// If the lock cannot be taken, the download proceeds without it.
					e.printStackTrace(); // ignore this error
					}
				}
			
			String fullPath = tofile.getAbsolutePath();
			// Announces the start with the resolved absolute path, which may differ from the
			// requested toPath when that was a directory.
			Intent newIntent = new Intent();
			newIntent.setAction(BC_DOWNLOADING);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			if(bcIntent != null)
				newIntent.putExtras(bcIntent.getExtras());
			
			newIntent.putExtra(EXTRA_FROM_URI,fromUri);
			newIntent.putExtra(EXTRA_TO_PATH,fullPath);
			broadcastManager.sendBroadcast(newIntent);
			
			// The listener gets its own copy of the request, so progress broadcasts keep the
			// request's extras. It is stored in the field before the transfer begins, so a cancel
			// arriving during the transfer can reach it.
			progressListener = new ProgressListener(fromUri,new Intent(bcIntent));
			//link to the helper class and download to file
			DownloadHelper.download(fromUri,tofile,acceptHeader,unacceptableMimeTypes,progressListener);
			}
		catch (IOException ioe)
			{
			// A failed transfer sends BC_ERROR with the exception message, which may be null.
			// Returning null stops a BC_DOWNLOADED broadcast, but if cancelled is also set,
			// onHandleIntent still sends BC_CANCELLED after this error.
			ioe.printStackTrace();
			broadcastError(fromUri,ioe.getMessage(),bcIntent);
			return null;
			}
		finally
			{
			//************************************************************************************************************************************************
			//* disable wifi lock, if it was previously enabled
			//************************************************************************************************************************************************
			if(null!=wifiLock && wifiLock.isHeld())
				{
				// Runs after the catch's return as well, so a failed download releases the lock
				// too.
				wifiLock.release();
				}
			}
		
		// onHandleIntent checks cancelled before it treats this file as finished.
		return(tofile);
		}
	
	//*************************************************************************************************************************************************************
	//* sends android local broadcast that the service has cancelled download
	//*************************************************************************************************************************************************************
	private void broadcastCancelled(String fromUri,Intent bcIntent)
		{
		// Carries the request extras and the URI, but no target path.
		Intent newIntent = new Intent();
		newIntent.setAction(BC_CANCELLED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if(bcIntent != null)
			newIntent.putExtras(bcIntent.getExtras());
		
		newIntent.putExtra(EXTRA_FROM_URI,fromUri);
		broadcastManager.sendBroadcast(newIntent);
		}
	
	//*************************************************************************************************************************************************************
	//* sends android local broadcast if an error occurs
	//*************************************************************************************************************************************************************
	private void broadcastError(String fromUri,String message,Intent bcIntent)
		{
		// When parameters are missing, fromUri itself can be null here.
		Intent newIntent = new Intent();
		newIntent.setAction(BC_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if(bcIntent != null)
			newIntent.putExtras(bcIntent.getExtras());
		
		newIntent.putExtra(EXTRA_FROM_URI,fromUri);
		newIntent.putExtra(EXTRA_ERROR_MESSAGE,message);
		
		broadcastManager.sendBroadcast(newIntent);
		}
	
	//*************************************************************************************************************************************************************
	//* handle broadcast manager creation
	//*************************************************************************************************************************************************************
	@Override
	public void onCreate()
		{
		super.onCreate();
		// Must be set before any request is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}
	
	//*************************************************************************************************************************************************************
	//* handle interruption
	//*************************************************************************************************************************************************************
	@Override
	public void onDestroy()
		{
		// If the service is destroyed while a download runs, both flags are raised: the listener
		// stops reporting progress, and onHandleIntent reports BC_CANCELLED once the download call
		// returns.
		cancelled = true;
		
		if(progressListener != null)
			progressListener.cancelled = true;
		
		super.onDestroy();
		}
	
	//*************************************************************************************************************************************************************
	//* handle the intent message
	//*************************************************************************************************************************************************************
	@Override
	protected void onHandleIntent(Intent intent)
		{
		// A cancel was handled in onStartCommand.
		if(ACTION_CANCEL.equals(intent.getAction()))
			return;
		
		// Cleared for each request, so a cancel that matched an earlier request does not carry
		// over to this one.
		this.cancelled = false;
		// Published here so onStartCommand can match incoming cancels against the running request.
		this.currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		this.currentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Existing files are replaced unless the request explicitly passes false.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,true);
		
		//**********************************************************************************************************************************************************
		//* validate input parameters - send error broadcast if details are missing
		//**********************************************************************************************************************************************************
		if(this.currentUri == null || toPath == null)
			{
			// currentUri may be null here, so this error can carry a null URI.
			broadcastError(this.currentUri,getString(R.string.error_invalid_parameters),
					intent);
			return; // nothing to do
			}
		
		// Blocks the worker thread until the transfer ends or fails.
		File downloadedFile = downloadToFile(this.currentUri,toPath,acceptHeader,unacceptableMimeTypes,overwrite,intent);
		
		// Checked before the result, so a cancelled request sends BC_CANCELLED rather than
		// BC_DOWNLOADED even when a file was returned.
		if(cancelled)
			{
			broadcastCancelled(this.currentUri,intent);
			return;
			}
		
		if(downloadedFile != null)
			{
			//send broadcast message
			String uriString = this.currentUri;
			// Reports the absolute path actually written, including the guessed file name when
			// toPath was a directory.
			String pathString = downloadedFile.getAbsolutePath();
			Intent newIntent = new Intent();
			newIntent.setAction(BC_DOWNLOADED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			if(intent != null)
				newIntent.putExtras(intent.getExtras());
			
			newIntent.putExtra(EXTRA_FROM_URI,uriString);
			newIntent.putExtra(EXTRA_TO_PATH,pathString);
			
			broadcastManager.sendBroadcast(newIntent);
			}
		}
	
	//*************************************************************************************************************************************************************
	//* handle cancel & timestamp actions before onHandleIntent
	//*************************************************************************************************************************************************************
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Runs on the main thread before the intent is queued, so a cancel is seen even while the
		// worker is busy with an earlier request.
		if(intent != null)
			{
			String action = intent.getAction();
			
			if(action != null)
				{
				if(action.equals(ACTION_CANCEL))
					{
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// For example, a cancel stamped 100 against a running request stamped 200 is
					// ignored; if either stamp is 0, the cancel still matches.
					boolean timestampMatch = true;
					
					//If the timestamp is older, this cancel request was created
					//before a subsequent download request, and should be ignored.
					if(timestamp != 0 && currentTimestamp != 0 && timestamp < currentTimestamp)
						timestampMatch = false;
					
					// A cancel without a URI stops whatever is running. Otherwise the URI must be
					// non-empty and equal the current one, so an empty string matches nothing.
					if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.currentUri) && timestampMatch))
						{
						this.cancelled = true;
						
						// The worker sends CANCELLED when the download stops, and goes on with
						// the queued requests.
						if(progressListener != null)
							progressListener.cancelled = true;
						}
					}
				}
			}
		
		// The base class queues the intent for onHandleIntent, including cancel intents, which are
		// then dropped there.
		return super.onStartCommand(intent, flags, startId);
		}
	
	//*************************************************************************************************************************************************************
	//* progress listener
	//*************************************************************************************************************************************************************
	private final class ProgressListener
		implements DownloadHelper.DownloadListener
		{
		/**
		 * Stays 0 until setTotalBytes is called, which lowers the threshold to its floor and makes
		 * progress broadcasts report a total of 0.
		 */
		private long totalBytes;
		/**
		 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
		 * in onProgress.
		 */
		volatile boolean cancelled;
		private String fromUri;
		private Intent originalIntent;
		
		ProgressListener(String fromUri,Intent originalIntent)
			{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
			}
		
		//*****************************************************************************************************************************************************
		//* sets the total file size
		//*****************************************************************************************************************************************************
		@Override
		public final void setTotalBytes(long totalBytes)
			{
			this.totalBytes = totalBytes;
			}
		
		//*****************************************************************************************************************************************************
		//* determines the threshold for update messages (5%)
		//*****************************************************************************************************************************************************
		@Override
		public final int getUpdateThreshold()
			{
			// For a 100 MB total, 5% is 5,242,880 bytes, above the 2,097,152-byte floor; for a 10
			// MB total, 5% is 524,288 bytes, so the 2 MB floor applies.
			return Math.max((int)(0.05*totalBytes),2*1024*1024); // 5%, at least 2mb
			}
		
		//*****************************************************************************************************************************************************
		//* called on a progression - return true to stop download
		//*****************************************************************************************************************************************************
		@Override
		public final boolean onProgress(long progressBytes)
			{
			// Once cancelled, no further progress is broadcast, and the returned flag is the stop
			// signal.
			if(!this.cancelled)
				{
				//send broadcast message
				Intent newIntent = new Intent();
				newIntent.setAction(BC_PROGRESS);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				if(originalIntent != null)
					newIntent.putExtras(originalIntent.getExtras());
				
				newIntent.putExtra(EXTRA_FROM_URI,this.fromUri);
				// The byte counts ride along with the copied request extras, so receivers can tell
				// which request they belong to.
				newIntent.putExtra(EXTRA_PROGRESS_BYTES,progressBytes);
				newIntent.putExtra(EXTRA_TOTAL_BYTES,this.totalBytes);
				
				broadcastManager.sendBroadcast(newIntent);
				}
			
			return this.cancelled;
			}
		}
	}
