/*
 * Drives the launcher ExpansionDownloaderActivity under Robolectric as the platform would, and
 * reports what is on screen. start wires a real ExpansionDownloaderService into bindService,
 * routes AsyncTask work to a paused executor and creates the activity. settle then brings the
 * activity forward and drains both that executor and the main looper. screen reads the outcome,
 * and ObbJobsTest reuses all three as shared steps.
 */
package com.selmebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selmebex.obb.ExpansionDownloaderActivity;
import com.selmebex.obb.ExpansionDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: launches the app as Android does and prints what a user sees. Run alone: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	/**
	 * Shared by start and settle: start installs it as the AsyncTask executor, so background work
	 * waits here until settle runs it.
	 */
	private static PausedExecutorService sBackground;

	@Test
	public void run()
	{
		ActivityController<ExpansionDownloaderActivity> launcher = start();
		System.out.println("On screen: " + screen());
		settle(launcher);
		System.out.println("On screen: " + screen());
	}

	/** Android's part: the download service answers when bound, and the launcher activity is created. */
	public static ActivityController<ExpansionDownloaderActivity> start()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, ExpansionDownloaderService.class);
		ExpansionDownloaderService service = Robolectric.setupService(ExpansionDownloaderService.class);
		// Makes a bindService call with this intent receive the binder of this real service
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
		sBackground = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(sBackground);
		// Only create runs here, so the first screen can be read before start, resume and any
		// queued background work.
		return Robolectric.buildActivity(ExpansionDownloaderActivity.class).create();
	}

	/** The activity comes to the front; background work and the main looper run until nothing is left to do. */
	public static void settle(ActivityController<?> activity)
	{
		// postCreate gets null, meaning no saved state, as on a fresh launch.
		activity.start().postCreate(null).resume().visible();
		// Looper tasks can queue background work, and finished background work posts back to the
		// looper, so the loop repeats until runAll reports that no task ran.
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		while(sBackground.runAll() > 0);
	}

	/** The activity started next, else the message of the dialog on screen. */
	public static String screen()
	{
		// A started activity takes precedence over a dialog; peek leaves the intent queued, so
		// later calls still see it.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if(next != null)
		{
			return "activity " + next.getComponent().getClassName();
		}
		return dialog != null && dialog.isShowing() ? "dialog \"" + Shadow.<ShadowAlertDialog>extract(dialog).getMessage() + "\"" : "nothing";
	}
}
