/*
 * Launch screen that decides, from the status ExpansionFilesManager computes when it is built,
 * whether to start the game at once, download expansion files through the downloader service, or
 * unpack assets behind a non-cancelable progress dialog. Download progress and state arrive
 * through the IDownloaderClient callbacks once the client stub is connected in onStart or
 * onResume. Unpack progress and status changes arrive through the manager's listener callbacks.
 * Every path ends in startGame, which finishes this activity and launches another one of the app's
 * activities, or in an error dialog whose Close button finishes it.
 */
package com.selmebex.obb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.selmebex.obb.ExpansionFilesManager.ExpansionFilesStatus;

public class ExpansionDownloaderActivity
	extends Activity
	implements IDownloaderClient, ExpansionFilesManager.IExpansionFilesCacheProgressListener
{
	/**
	 * Created only on the download and unpack paths; a finished download reuses the same dialog
	 * for the unpack that follows.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Set in onServiceConnected once the stub has bound to the download service.
	 */
	private IDownloaderService mRemoteService;
	/**
	 * Stays null unless startDownloader created it, so the lifecycle methods bind to the service
	 * only while a download is wanted.
	 */
	private IStub mDownloaderClientStub;
	private ExpansionFilesManager mFilesManager;
	private static final String LOG_TAG = "ExpansionDownloaderActivity";

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

    	// The constructor reads preferences, package info and the asset count synchronously and
    	// fixes the initial status, so getStatus is valid right after.
    	mFilesManager = new ExpansionFilesManager(this, this);
    	final ExpansionFilesManager.ExpansionFilesStatus status = mFilesManager.getStatus();        
		
		if (status == ExpansionFilesManager.ExpansionFilesStatus.READY_TO_LAUNCH)
		{
	    	// Even when this version already launched, the service is asked whether a newer
	    	// expansion file must be fetched; that call itself starts the service if so.
	    	boolean bHasObb = areExpansionUpdateFilesAvailable();			
			if (bHasObb == false)
			{
				startGame();
			}
			else
			{
				// Passing true skips a second check, because the call above has already started
				// the service.
				startDownloader(true);
			}
		}
		else if (status == ExpansionFilesManager.ExpansionFilesStatus.OBB_DONWLOAD_REQUIRED)
		{
			// Here startDownloader runs the check itself; if the service reports nothing to
			// download, the manager is told the download failed.
			startDownloader(false);
		}
		else if (status == ExpansionFilesManager.ExpansionFilesStatus.OBB_UNPACK_REQUIRED)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage("Please wait. Initializing...");
			mProgressDialog.setProgress(0);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			// Progress and the final status come back through onReportUnpackProgress and
			// onStatusChanged.
			mFilesManager.startUnpackOfDownloadedAssets();
		}
		else if(status == ExpansionFilesManager.ExpansionFilesStatus.NO_OBB_SUPPORT_READY_TO_LAUNCH)
		{
			startGame();
		}
		else if(status == ExpansionFilesManager.ExpansionFilesStatus.NO_OBB_SUPPORT_UNPACK_REQUIRED)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage("Please wait. Initializing...");
			mProgressDialog.setProgress(0);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			// Copies the assets bundled inside the APK instead of reading an expansion zip.
			mFilesManager.startUnpackOfInbuiltAssets();
		}
    }


    
    /**
     * Builds a pending intent for the downloader's notification and hands it to the marshaller,
     * which starts the download service only when files are missing or outdated. Returns true when
     * a download was started; any exception, including a failed lookup of the own package, yields
     * false.
     */
    boolean areExpansionUpdateFilesAvailable()
    {
    	boolean bHasObb = false;
        try
        {
        	Intent launchIntent = getIntent();
            Intent intentToLaunchThisActivityFromNotification =
                new Intent(this, getClass());
            // NEW_TASK with CLEAR_TOP makes a tap on the notification return to an existing
            // instance of this activity instead of stacking a new one.
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            		Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Copying the launch intent's action and categories lets the notification reopen the
            // activity the same way it was first started.
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
 
            if (launchIntent.getCategories() != null)
            {
                for (String category : launchIntent.getCategories())
                {
                	intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }
 
            PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0,
                		intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.v(LOG_TAG, "Start the download service");
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
                    ExpansionDownloaderService.class);
            bHasObb = (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED);
        }
        catch (NameNotFoundException e)
        {
            Log.e(LOG_TAG, "Cannot find own package!");
            e.printStackTrace();
        }
        catch(Exception e)
        {
        	Log.e(LOG_TAG, String.valueOf(e.getMessage()));
        	e.printStackTrace();
        }
        return bHasObb;
    }




	/**
	 * With skipinitialization false, the availability check runs here and starts the service; when
	 * it reports nothing to do, onDownloadFailed ends in the error dialog unless the status was
	 * already READY_TO_LAUNCH. Otherwise the client stub is created here and connected later in
	 * onStart, which runs after onCreate.
	 */
	void startDownloader(boolean skipinitialization)
	{
		if (skipinitialization == false && this.areExpansionUpdateFilesAvailable() == false)
        {
            mFilesManager.onDownloadFailed();
        }
		else
		{
			Log.v(LOG_TAG, "Assets download will start right now.");
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionDownloaderService.class);  
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage("Please wait. Downloading...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
	}

	
	@Override
    protected void onStart()
	{
        // Connect happens in both onStart and onResume; onStop is the matching disconnect.
        if (null != mDownloaderClientStub)
        {
        	mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }


    @Override
    protected void onResume()
    {
        if (null != mDownloaderClientStub) 
        {
        	mDownloaderClientStub.connect(this);
        }
        super.onResume();
    }


    @Override
    protected void onStop()
    {
        if (null != mDownloaderClientStub)
        {
        	mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }
	
	

	/**
	 * Wraps the service's messenger in a proxy and registers the stub's own messenger, so the
	 * service sends progress and state updates back to this activity.
	 */
	public void onServiceConnected(Messenger m)
	{
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
	
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Long arithmetic, multiplying before dividing: 30,000,000 of 120,000,000 bytes gives
		// 3,000,000,000 / 120,000,000 = 25.
		long percents = progress.mOverallProgress*100/progress.mOverallTotal;
		Log.v(LOG_TAG, "DownloadProgress: " + Long.toString(percents) + "%");
		mProgressDialog.setProgress((int)percents);
	}

	public void onDownloadStateChanged(int newState)
	{
		Log.v(LOG_TAG, "DownloadStateChanged : " + getString(Helpers.getDownloaderStringResourceIDFromState(newState)));

		// Only completion and the failure states are acted on; every other state is just logged.
		switch(newState)
		{
			case IDownloaderClient.STATE_COMPLETED:
				// Records the downloaded version and reports OBB_UNPACK_REQUIRED back through
				// onStatusChanged, which starts the unpack.
				mFilesManager.onDownloadComplete();
				break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
			case IDownloaderClient.STATE_FAILED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
			case IDownloaderClient.STATE_FAILED_CANCELED:
				mFilesManager.onDownloadFailed();
				break;
		}
	}


	private void startGame()
	{
		// finish is called first, so the activity closes even when no other activity is found or
		// the lookup throws.
		finish();
        try
        {
    		PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
    		ActivityInfo[] list = pi.activities;
    		// Launches the first activity declared in the manifest whose name differs from this
    		// class's fully qualified name; manifest order decides when several exist.
    		for(int i = 0; i < list.length; i++)
    		{
    			if(!list[i].name.equals("com.selmebex.obb.ExpansionDownloaderActivity"))
    			{
    				Intent startIntent = new Intent(this, Class.forName(list[i].name));
					startActivity(startIntent);
					return;
    			}
    		}
        }
        catch(NameNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch(ClassNotFoundException e)
        {
        	e.printStackTrace();
        }
        Log.e(LOG_TAG, "can't find Activity to launch after obb operations, quitting");
    }


	
	public void onStatusChanged(ExpansionFilesStatus newStatus)
	{
		// Reached after an unpack finishes, or after a failed update check while the installed
		// files were already ready.
		if(newStatus == ExpansionFilesStatus.READY_TO_LAUNCH)
		{
			mProgressDialog.dismiss();
			startGame();
		}
		else if(newStatus == ExpansionFilesStatus.OBB_UNPACK_FAILED)
		{
			showFailedError("Initialization failed!");
		}
		else if(newStatus == ExpansionFilesStatus.OBB_UNPACK_REQUIRED)
		{
			// Follows a completed download: the download dialog is reused for the unpack, with its
			// message and bar reset.
			mFilesManager.startUnpackOfDownloadedAssets();
			mProgressDialog.setMessage("Please wait. Initializing...");
			mProgressDialog.setProgress(0);
		}
		else if(newStatus == ExpansionFilesStatus.OBB_DONWLOAD_FAILED)
		{
			showFailedError("Download failed!");
		}
	}
	
	
	/**
	 * The Close button finishes the activity, so an error always ends this screen.
	 */
	private void showFailedError(String text)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Error");
		alert.setMessage(text);
		
		alert.setNeutralButton("Close", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				finish();
			}
		});
		alert.show();
	}

	
	/**
	 * Receives a percent from the unpack tasks, delivered on the main thread.
	 */
	public void onReportUnpackProgress(int intProgress)
	{
		mProgressDialog.setProgress(intProgress);
	}

}
