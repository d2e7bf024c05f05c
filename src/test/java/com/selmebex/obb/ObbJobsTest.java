/*
 * Covers the launch path through ExpansionDownloaderActivity and ExpansionFilesManager. The status
 * follows from the saved versions and the APK's asset count, and decides whether assets or an OBB
 * zip are unpacked into the cache directory before the game starts. Failures end in a dialog that
 * finishes the launcher. Each test prepares state by writing SharedPreferences keys or zipping
 * files into APK assets or the OBB path, then uses Launch to start and settle the launcher and
 * read the screen. DeviceAssets makes asset listing match a device, so the code sees the real
 * asset count.
 */
package com.selmebex.obb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IStub;
import com.selmebex.Launch;
import com.selmebex.dwarftower.DwarfTowerActivity;
import com.selmebex.obb.ExpansionFilesManager.ExpansionFilesStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ObbJobsTest.DeviceAssets.class)
public class ObbJobsTest
{
	/** Lists assets as a device does: a folder at the root by its name, where Robolectric lists the files below it. */
	@Implements(AssetManager.class)
	public static class DeviceAssets extends ShadowArscAssetManager14
	{
		@Implementation
		protected static String[] nativeList(long ptr, String path) throws IOException
		{
			LinkedHashSet<String> names = new LinkedHashSet<String>();
			for(String name : ShadowArscAssetManager14.nativeList(ptr, path))
			{
				// Cuts each name at its first slash and keeps one of each, so only direct children
				// remain: "levels/1.txt" and "levels/2.txt" both become "levels", listed once,
				// while "intro.txt" stays as it is.
				names.add(name.replaceFirst("/.*", ""));
			}
			return names.toArray(new String[0]);
		}
	}

	/**
	 * What Launch.screen returns once the launcher has started the game.
	 */
	private static final String GAME = "activity " + DwarfTowerActivity.class.getName();

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The main OBB path for version 1 of the package, under Android/obb on external storage;
	 * creating it makes the main expansion file present.
	 */
	private final File mObb = new File(Environment.getExternalStorageDirectory(),
		"Android/obb/com.selmebex.dwarftower/main.1.com.selmebex.dwarftower.obb");

	private static void zip(File file, String prefix, String... names) throws IOException
	{
		// mkdirs lets the zip land in folders such as Android/obb that do not exist yet.
		file.getParentFile().mkdirs();
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			for(String name : names)
			{
				out.putNextEntry(new ZipEntry(prefix + name));
				// Each entry holds its own name as UTF-8, so a test can tell where an unpacked
				// file came from; a name ending in / such as levels/ gives a folder entry.
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** A full-sized APK: more asset files than COUNT_FILES_TO_TREAT_BUILD_AS_FULL. */
	private void addAssets() throws IOException
	{
		// These are level0.dat to level32.dat; the copy test reads back the first and the last.
		String[] names = new String[33];
		for(int i = 0; i < names.length; i++)
		{
			names[i] = "level" + i + ".dat";
		}
		File apk = new File(mApp.getFilesDir(), "assets.zip");
		// Zipped under assets/ and added as an asset path, these files appear to the code as APK
		// assets.
		zip(apk, "assets/", names);
		mApp.getAssets().addAssetPath(apk.getPath());
	}

	private void save(String key, int versionCode)
	{
		// commit writes synchronously, so a manager or launcher built right afterwards reads the
		// value.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt(key, versionCode).commit();
	}

	private static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void close(String message)
	{
		// Checks the dialog text, taps its neutral button, then idles the looper so the click's
		// handling, such as finishing the launcher, has run.
		assertEquals("dialog \"" + message + "\"", Launch.screen());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fullApkFirstLaunchCopiesAssetsThenStartsGame() throws IOException
	{
		addAssets();
		ActivityController<ExpansionDownloaderActivity> launcher = Launch.start();
		// Taken before settling, so the same dialog can later be checked for being dismissed and
		// for having shown progress.
		ProgressDialog dialog = (ProgressDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("dialog \"Please wait. Initializing...\"", Launch.screen());
		Launch.settle(launcher);
		assertFalse(dialog.isShowing());
		assertTrue(dialog.getProgress() > 0);
		assertEquals(GAME, Launch.screen());
		assertEquals("level0.dat", read(new File(mApp.getCacheDir(), "assets/level0.dat")));
		assertEquals("level32.dat", read(new File(mApp.getCacheDir(), "assets/level32.dat")));
		// A successful first launch saves version 1, which lets the next launch start the game at
		// once.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("mLastLaunchFineVersion", -1));
	}

	@Test
	public void fullApkCopyThatCannotWriteFailsInitialization() throws IOException
	{
		addAssets();
		// A plain file where the assets folder should go blocks the copy, so initialization fails
		// and no launch version is saved.
		new File(mApp.getCacheDir(), "assets").createNewFile();
		ActivityController<ExpansionDownloaderActivity> launcher = Launch.start();
		Launch.settle(launcher);
		close("Initialization failed!");
		assertTrue(launcher.get().isFinishing());
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("mLastLaunchFineVersion", -1));
	}

	@Test
	public void fullApkLaterLaunchStartsGameAtOnce() throws IOException
	{
		addAssets();
		save("mLastLaunchFineVersion", 1);
		Launch.start();
		// No settle is needed: the game starts during create, and no assets folder is made in the
		// cache.
		assertEquals(GAME, Launch.screen());
		assertFalse(new File(mApp.getCacheDir(), "assets").exists());
	}

	@Test
	public void downloadedObbIsUnpackedThenGameStarts() throws IOException
	{
		// A saved download version with an OBB at the expected path means an unpack, not a
		// download.
		save("mLastDownloadedFineVersion", 1);
		zip(mObb, "", "intro.txt", "levels/", "levels/1.txt");
		ActivityController<ExpansionDownloaderActivity> launcher = Launch.start();
		assertEquals("dialog \"Please wait. Initializing...\"", Launch.screen());
		Launch.settle(launcher);
		assertEquals(GAME, Launch.screen());
		assertEquals("intro.txt", read(new File(mApp.getCacheDir(), "intro.txt")));
		// The folder entry levels/ and its file unpack to the same paths under the cache
		// directory.
		assertEquals("levels/1.txt", read(new File(mApp.getCacheDir(), "levels/1.txt")));
	}

	@Test
	public void downloadedObbMissingFailsInitialization()
	{
		// A download is recorded but no OBB file exists, so unpacking fails.
		save("mLastDownloadedFineVersion", 1);
		ActivityController<ExpansionDownloaderActivity> launcher = Launch.start();
		Launch.settle(launcher);
		close("Initialization failed!");
		assertTrue(launcher.get().isFinishing());
	}

	@Test
	public void startOnFreshInstallDownloadIsRefused() throws Exception
	{
		ActivityController<ExpansionDownloaderActivity> launcher = Launch.start();
		// With nothing saved and no OBB, a download is needed: the service is started and the
		// dialog says so.
		assertEquals("dialog \"Please wait. Downloading...\"", Launch.screen());
		assertEquals(ExpansionDownloaderService.class.getName(),
			shadowOf(mApp).getNextStartedService().getComponent().getClassName());

		// The client stub is fetched by reflection so a progress message can be sent as the
		// service would send it.
		Field stub = ExpansionDownloaderActivity.class.getDeclaredField("mDownloaderClientStub");
		stub.setAccessible(true);
		DownloadProgressInfo progress = new DownloadProgressInfo();
		// 300 of 1200 is a quarter, which the dialog shows as 25.
		progress.mOverallProgress = 300;
		progress.mOverallTotal = 1200;
		((IStub)stub.get(launcher.get())).getMessenger().send(
			Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, progress));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25, ((ProgressDialog)ShadowAlertDialog.getLatestAlertDialog()).getProgress());

		// Settling lets the bound service answer, which here ends in the download failure dialog.
		Launch.settle(launcher);
		close("Download failed!");
		assertTrue(launcher.get().isFinishing());
	}

	@Test
	public void launchedBeforeStartsGameWithOrWithoutUpdate() throws IOException
	{
		// A launch saved earlier, with the OBB present, starts the game at once and starts no
		// service.
		save("mLastLaunchFineVersion", 1);
		zip(mObb, "", "intro.txt");
		Launch.start();
		assertEquals(GAME, Launch.screen());
		assertNull(shadowOf(mApp).getNextStartedService());

		// Cleared so that the next screen() call reads only the second launch.
		shadowOf(mApp).clearNextStartedActivities();
		// With the OBB gone the launcher shows the download dialog, yet settling still starts the
		// game, since a failed download keeps READY_TO_LAUNCH when a launch was saved.
		mObb.delete();
		ActivityController<ExpansionDownloaderActivity> launcher = Launch.start();
		assertEquals("dialog \"Please wait. Downloading...\"", Launch.screen());
		Launch.settle(launcher);
		assertEquals(GAME, Launch.screen());
	}

	@Test
	public void alarmRestartsDownloadOnlyWhileRequired() throws IOException
	{
		// With no OBB the receiver starts the download service; once the main file exists, it
		// starts none.
		new DownloaderServiceAlarmReceiver().onReceive(mApp, new Intent());
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(ExpansionDownloaderService.class.getName(), started.getComponent().getClassName());

		zip(mObb, "", "intro.txt");
		new DownloaderServiceAlarmReceiver().onReceive(mApp, new Intent());
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	/**
	 * Statuses reported to the listener of every manager built by manager(), in order, across one
	 * test.
	 */
	private final List<ExpansionFilesStatus> mNotified = new ArrayList<ExpansionFilesStatus>();

	/**
	 * Saves both versions before construction so the new manager reads them; the tests treat -1 as
	 * nothing saved.
	 */
	private ExpansionFilesManager manager(int launched, int downloaded)
	{
		save("mLastLaunchFineVersion", launched);
		save("mLastDownloadedFineVersion", downloaded);
		return new ExpansionFilesManager(mApp, new ExpansionFilesManager.IExpansionFilesCacheProgressListener()
		{
			public void onStatusChanged(ExpansionFilesStatus status)
			{
				mNotified.add(status);
			}

			public void onReportUnpackProgress(int intProgress)
			{
			}
		});
	}

	private ExpansionFilesStatus status(int launched, int downloaded)
	{
		return manager(launched, downloaded).getStatus();
	}

	@Test
	public void statusFollowsSavedVersionsAndApkSize() throws IOException
	{
		// Without the full asset set, nothing saved needs a download, a saved download needs an
		// unpack, and a saved launch is ready. With the assets, the APK counts as carrying the
		// data, so only the launch version matters.
		assertEquals(ExpansionFilesStatus.OBB_DONWLOAD_REQUIRED, status(-1, -1));
		assertEquals(ExpansionFilesStatus.OBB_UNPACK_REQUIRED, status(-1, 1));
		assertEquals(ExpansionFilesStatus.READY_TO_LAUNCH, status(1, 1));
		addAssets();
		assertEquals(ExpansionFilesStatus.NO_OBB_SUPPORT_UNPACK_REQUIRED, status(-1, -1));
		assertEquals(ExpansionFilesStatus.NO_OBB_SUPPORT_UNPACK_REQUIRED, status(-1, 1));
		assertEquals(ExpansionFilesStatus.NO_OBB_SUPPORT_READY_TO_LAUNCH, status(1, 1));
	}

	@Test
	public void failedDownloadKeepsReadyToLaunchAndSavesLaunchOnlyThere()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		// A failed download notifies READY_TO_LAUNCH when a launch is saved and
		// OBB_DONWLOAD_FAILED otherwise; a completed download then moves on to
		// OBB_UNPACK_REQUIRED.
		manager(1, 1).onDownloadFailed();
		ExpansionFilesManager fresh = manager(-1, -1);
		fresh.onDownloadFailed();
		fresh.onDownloadComplete();
		assertEquals(List.of(ExpansionFilesStatus.READY_TO_LAUNCH, ExpansionFilesStatus.OBB_DONWLOAD_FAILED,
			ExpansionFilesStatus.OBB_UNPACK_REQUIRED), mNotified);
		// manager(-1, -1) reset both keys, so the launch version stays -1 after the fresh manager
		// fails, while its later calls wrote download version 1.
		assertEquals(-1, prefs.getInt("mLastLaunchFineVersion", -1));
		assertEquals(1, prefs.getInt("mLastDownloadedFineVersion", -1));
	}
}
