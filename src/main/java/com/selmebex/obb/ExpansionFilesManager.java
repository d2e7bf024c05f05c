/*
 * Decides, when constructed, what must happen before launch by comparing the installed version
 * code with two versions stored in default shared preferences and by counting the assets inside
 * the APK. It then drives unpacking of either the downloaded expansion zip or the APK's own assets
 * into an external or internal cache directory. Every status change goes through
 * changeStatusAndNotify, which persists the launched version and tells the listener. The activity
 * feeds download results in through onDownloadComplete and onDownloadFailed, and the two
 * AsyncTasks copy files off the main thread and report progress and outcome back on it.
 */
package com.selmebex.obb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExpansionFilesManager
{
	/**
	 * An APK with more than this many asset entries, directories included, counts as full-sized
	 * and needs no expansion download.
	 */
	public final int	COUNT_FILES_TO_TREAT_BUILD_AS_FULL = 32;
	
	

	private ExpansionFilesStatus mStatus = ExpansionFilesStatus.UNKNOWN;
	private String mOwnPackageName = "cache";
	/**
	 * -1 means never recorded; both versions are stored in shared preferences under their field
	 * names.
	 */
	private int mLastLaunchFineVersion = -1;
	private int mLastDownloadedFineVersion = -1;
	private int mCurrentAPKVersionCode = -1;
	private Context mContext;
	private SharedPreferences mSharedPreferences;
	private boolean mIsFullSizedAPK = false;
	private IExpansionFilesCacheProgressListener mListener;
	/**
	 * Set by isFullSizedAPK, where counting stops once the total passes the threshold, so it is
	 * not always the full asset count.
	 */
	private int mAssetsFilesCount = 0;


	public enum ExpansionFilesStatus
	{
		UNKNOWN,
		NO_OBB_SUPPORT_UNPACK_REQUIRED,
		NO_OBB_SUPPORT_READY_TO_LAUNCH,
		READY_TO_LAUNCH,
		OBB_DONWLOAD_REQUIRED,
		OBB_DONWLOAD_FAILED,
		OBB_UNPACK_REQUIRED,
		OBB_UNPACK_STARTED,
		OBB_UNPACK_FAILED
	}

	public interface IExpansionFilesCacheProgressListener
	{
		void onStatusChanged(ExpansionFilesStatus status);
		void onReportUnpackProgress(int intProgress);
	}

	public ExpansionFilesManager(Context context, IExpansionFilesCacheProgressListener listener)
	{
		mContext = context;
		mListener = listener;
		initialize(context);
	}

	

	public ExpansionFilesStatus getStatus()
	{
		return mStatus;
	}

	private void initialize(Context context)
	{
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		try
		{
			mOwnPackageName = context.getPackageName();
			// If the lookup throws, the code stays -1, which equals the -1 default of an unset
			// launch preference.
			mCurrentAPKVersionCode =
				context.getPackageManager().getPackageInfo(mOwnPackageName, PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch(NameNotFoundException e)
		{}

		mLastLaunchFineVersion = mSharedPreferences.getInt("mLastLaunchFineVersion", -1);
		mLastDownloadedFineVersion = mSharedPreferences.getInt("mLastDownloadedFineVersion", -1);
		mIsFullSizedAPK = isFullSizedAPK(context);

		// Same version launched before means ready; downloaded but not yet launched means unpack;
		// newer than any download means download, or bundled unpack for a full-sized APK. Example:
		// code 7, last launch 6, last download 7 gives OBB_UNPACK_REQUIRED; code 7 with both at -1
		// gives OBB_DONWLOAD_REQUIRED. Code 5 after a download of 7 matches no branch and stays
		// UNKNOWN.
		if(mLastLaunchFineVersion == mCurrentAPKVersionCode)
		{
			if(mIsFullSizedAPK)
			{
				mStatus = ExpansionFilesStatus.NO_OBB_SUPPORT_READY_TO_LAUNCH;
			}
			else
			{
				mStatus = ExpansionFilesStatus.READY_TO_LAUNCH;
			}
		}
		else if(mCurrentAPKVersionCode == mLastDownloadedFineVersion &&mCurrentAPKVersionCode > mLastLaunchFineVersion)
		{
			if(mIsFullSizedAPK)
			{
				mStatus = ExpansionFilesStatus.NO_OBB_SUPPORT_UNPACK_REQUIRED;
			}
			else
			{
				mStatus = ExpansionFilesStatus.OBB_UNPACK_REQUIRED;
			}
		}
		else if(mCurrentAPKVersionCode > mLastDownloadedFineVersion)
		{
			if(mIsFullSizedAPK)
			{
				mStatus = ExpansionFilesStatus.NO_OBB_SUPPORT_UNPACK_REQUIRED;
			}
			else
			{
				mStatus = ExpansionFilesStatus.OBB_DONWLOAD_REQUIRED;
			}
		}
	}

	


	/**
	 * Adds the length of every asset listing and recurses into each entry; AssetManager.list
	 * returns an empty array for a plain file, which ends the recursion. Returns false at every
	 * level once counter reaches breakCount or a listing throws; breakCount -1 means no limit. The
	 * one-element array lets all recursive calls share one total.
	 */
	private boolean countAssetFiles(Context context, String path, int[] counter, int breakCount)
	{
		if(breakCount == -1 || counter[0] < breakCount)
		{
			try
			{
				String[] list = context.getResources().getAssets().list(path);
				if(list.length > 0)
				{
					// directory
					counter[0] += list.length;
					for(String file : list)
					{
						String buf = path + "/" + file;
						// Entries at the asset root are listed without a leading slash.
						if(path.equals(""))
						{
							buf = file;
						}
						if(!countAssetFiles(context, buf, counter, breakCount))
							return false;
					}
				}
				return true;
			} catch(IOException ex)
			{}
		}
		return false;
	}

	private boolean isFullSizedAPK(Context context)
	{

		int[] counter = new int[]{0};
		// A limit of 33 stops counting once the threshold is passed. Example: 10 root entries plus
		// a folder of 30 reach 40, recursion stops, and 40 > 32 marks the APK full-sized.
		this.countAssetFiles(context, "", counter, COUNT_FILES_TO_TREAT_BUILD_AS_FULL + 1);
		mAssetsFilesCount = counter[0];

		boolean bRet;
		if(mAssetsFilesCount > COUNT_FILES_TO_TREAT_BUILD_AS_FULL)
		{
			bRet = true;
			mSharedPreferences.edit().putInt("isFullSizedAPK", 1).commit();
		}
		else
		{
			bRet = false;
		}
		
		return bRet;
	}

	public void onDownloadComplete()
	{
		// Storing the download version makes the next start choose unpacking if this run ends
		// before the unpack finishes.
		mSharedPreferences.edit().putInt("mLastDownloadedFineVersion", mCurrentAPKVersionCode).commit();
		this.changeStatusAndNotify(ExpansionFilesStatus.OBB_UNPACK_REQUIRED);
	}

	public void onDownloadFailed()
	{
		this.changeStatusAndNotify(ExpansionFilesStatus.OBB_DONWLOAD_FAILED);
	}

	public void startUnpackOfDownloadedAssets()
	{
		// The listener hears OBB_UNPACK_STARTED before the task is queued; AsyncTask.execute must
		// be called on the main thread.
		this.changeStatusAndNotify(ExpansionFilesStatus.OBB_UNPACK_STARTED);
		new UnpackResourcesTask().execute();
	}

	public void startUnpackOfInbuiltAssets()
	{
		this.changeStatusAndNotify(ExpansionFilesStatus.OBB_UNPACK_STARTED);
		new UnpackInbuiltResourcesTask(mContext).execute();
	}

	

	private void changeStatusAndNotify(ExpansionFilesStatus status)
	{
		// A failed update check while the current version is already launchable keeps
		// READY_TO_LAUNCH, so the game starts with the files it has.
		if(mStatus == ExpansionFilesStatus.READY_TO_LAUNCH && status == ExpansionFilesStatus.OBB_DONWLOAD_FAILED)
		{
			status = ExpansionFilesStatus.READY_TO_LAUNCH;
		}
		// Storing the launched version is what lets the next start skip download and unpack.
		if(status == ExpansionFilesStatus.READY_TO_LAUNCH && mLastLaunchFineVersion != mCurrentAPKVersionCode)
		{
			mSharedPreferences.edit().putInt("mLastLaunchFineVersion", mCurrentAPKVersionCode).commit();
		}
		mStatus = status;
		// The listener runs synchronously on the caller's thread; for the tasks that is the main
		// thread, through onPostExecute.
		mListener.onStatusChanged(mStatus);
	}

	class UnpackResourcesTask
		extends AsyncTask<Void, int[], boolean[]>
	{

		@Override
		protected boolean[] doInBackground(Void... arg0)
		{
			// publishProgress takes int[] varargs, so the percent is wrapped twice and read back
			// as values[0][0].
			this.publishProgress(new int[][]{{0}});
			boolean bSuccess = true;
			try
			{
				int counter = -1;
				Log.d("logog", "trying to unzip obb file with version code: " + mCurrentAPKVersionCode);
				ZipResourceFile expansionFile =
					APKExpansionSupport.getAPKExpansionZipFile(mContext, mCurrentAPKVersionCode, -1);
				// Without an expansion zip the task fails; onPostExecute still launches a
				// full-sized APK.
				if(expansionFile == null)
				{
					Log.d("logog", "failed to load apk expansion file");
					return new boolean[]{false};
				}
				final ZipEntryRO[] arrayEntries = expansionFile.getAllEntries();
				File outputFile;
				String state = Environment.getExternalStorageState();
				// External app storage is used when mounted, otherwise the internal cache; the
				// inbuilt task chooses the same way.
				if(state.compareTo(Environment.MEDIA_MOUNTED) == 0)
				{
					outputFile = mContext.getExternalFilesDir("cache");
				}
				else
				{
					outputFile = mContext.getCacheDir();
				}
				int intTotalAssets = arrayEntries.length;
				for(ZipEntryRO entry : arrayEntries)
				{
					counter++;
					// Entries ending in a slash are directories and are skipped; parents are
					// created per file instead.
					if(!entry.mFileName.endsWith("/"))
					{
						File toFile = new File(outputFile, entry.mFileName);
						// mkdirs creates the parents and also a directory named like the file,
						// which is deleted again so FileOutputStream can create the file there.
						toFile.mkdirs();
						if(toFile.isDirectory())
						{
							toFile.delete();
						}

						try(InputStream input = expansionFile.getInputStream(entry.mFileName);
							FileOutputStream output = new FileOutputStream(toFile))
						{
							byte[] buffer = new byte[1024];
							int length;
							while((length= input.read(buffer))!=-1)
							{
							    output.write(buffer, 0, length);
							}
							output.flush();
						}
						
						// counter is the entry's zero-based index, directory entries included;
						// with 4 file entries the last reports 75.
						int percents = counter*100/intTotalAssets;
						this.publishProgress(new int[][]{{percents}});
					}
				}
			} catch(IOException e1)
			{
				// Any read or write error ends the loop; files already written stay on disk.
				e1.printStackTrace();
				bSuccess = false;
			}
			/* We are done with initialization */
			return new boolean[]{bSuccess};
		}

		@Override
		protected void onProgressUpdate(int[]... values)
		{
			super.onProgressUpdate(values);
			mListener.onReportUnpackProgress(values[0][0]);
		}

		@Override
		protected void onPostExecute(boolean[] result)
		{
			super.onPostExecute(result);
			if(result[0])
			{
				changeStatusAndNotify(ExpansionFilesStatus.READY_TO_LAUNCH);
			}
			else
			{
				/* Might be coming from full APK with OBB support?*/
				if(mIsFullSizedAPK)
				{
					// A full-sized APK launches even when the expansion zip is missing or
					// unreadable.
					changeStatusAndNotify(ExpansionFilesStatus.READY_TO_LAUNCH);
				}
				else
				{
					changeStatusAndNotify(ExpansionFilesStatus.OBB_UNPACK_FAILED);
				}
			}

		}
	}

	class UnpackInbuiltResourcesTask
		extends AsyncTask<Void, int[], boolean[]>
	{
		/**
		 * Shadows the outer mContext and holds the same context passed in by
		 * startUnpackOfInbuiltAssets.
		 */
		Context mContext;

		public UnpackInbuiltResourcesTask(Context context)
		{
			mContext = context;
		}

		@Override
		protected boolean[] doInBackground(Void... arg0)
		{
			this.publishProgress(new int[][]{{0}});
			boolean bSuccess = true;
			try
			{
				// Fixed progress denominator, overwriting the outer count from the background
				// thread: 300 copied files report 20.
				mAssetsFilesCount = 1500;
				doCopyAssets();
			} catch(IOException e1)
			{
				e1.printStackTrace();
				bSuccess = false;
			}
			return new boolean[]{bSuccess};
		}

		@Override
		protected void onProgressUpdate(int[]... values)
		{
			super.onProgressUpdate(values);
			mListener.onReportUnpackProgress(values[0][0]);
		}

		@Override
		protected void onPostExecute(boolean[] result)
		{
			super.onPostExecute(result);
			changeStatusAndNotify(result[0] ? ExpansionFilesStatus.READY_TO_LAUNCH : ExpansionFilesStatus.OBB_UNPACK_FAILED);
		}
		
		private void doCopyAssets() throws IOException
		{
			File outputFile;
			String state = Environment.getExternalStorageState();
			if(state.compareTo(Environment.MEDIA_MOUNTED) == 0)
			{
				outputFile = mContext.getExternalFilesDir("cache");
			}
			else
			{
				outputFile = mContext.getCacheDir();
			}
			
			// Assets are mirrored under an assets folder inside the chosen cache directory.
			File todir = new File(outputFile.getAbsolutePath() + "/assets/");
			todir.mkdirs();
			// counter[0] counts copied files and counter[1] is the denominator for the percent.
			int[] counter = new int[2];
			counter[0] = 0;
			counter[1] = mAssetsFilesCount;
			doCopy("", todir.getPath(), counter);
		}

		/**
		 * Mirrors asset directory dirname into directory tofile, telling files from folders by
		 * whether open succeeds; recursive calls share the same counter.
		 */
		private void doCopy(String dirname, String tofile, int[] counter) throws IOException
		{
			AssetManager assetManager = mContext.getResources().getAssets();
			String[] arrayFiles = assetManager.list(dirname);
			for(String file : arrayFiles)
			{
				String tmpFileName = tofile + File.separator + file;
				String tmpDirname = dirname + File.separator + file;
				if(dirname.equals(""))
				{
					tmpDirname = file;
				}
				InputStream in = null;
				try
				{
					in = assetManager.open(tmpDirname);
					OutputStream out = new FileOutputStream(tmpFileName);
					copyAndClose(in, out);
					counter[0]++;
					{
						// Example: 750 files copied of 1500 gives 50.
						int percents = counter[0] * 100 / counter[1];
						this.publishProgress(new int[][]{{percents}});
					}
				} catch(IOException e)
				{
					if(in != null)
					{
						// the asset opened, so it is a file that could not be written
						in.close();
						throw e;
					}
					// opening a directory as a file fails, so recurse into it
					File tmp = new File(tmpFileName);
					// mkdir creates only this level; its parent already exists from the previous
					// call or from doCopyAssets.
					tmp.mkdir();
					doCopy(tmpDirname, tmpFileName, counter);
				}
			}
		}

		/**
		 * Closes both streams after a full copy and ignores errors from close at that point.
		 */
		private void copyAndClose(InputStream in, OutputStream out) throws IOException
		{
			byte[] buffer = new byte[1024];
			int read;
			try
			{
				while((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
				}
			} catch(IOException e)
			{
				// doCopy closes in
				out.close();
				throw e;
			}
			try
			{
				if(out != null)
				{
					out.close();
				}
				if(in != null)
				{
					in.close();
				}
			} catch(IOException e)
			{
			}
		}
	}

}
