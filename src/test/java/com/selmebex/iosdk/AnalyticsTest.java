/*
 * Sets a custom dimension and a custom metric, tracks three events, and reads the hits that the
 * stub tracker logs under the GoogleAnalytics tag. The dimension and metric appear only on the
 * first hit after they are set, and label and value appear only where an event gives them.
 */
package com.selmebex.iosdk;

import static org.junit.Assert.assertEquals;

import com.selmebex.dwarftower.DwarfTowerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	@Test
	public void eachEventHitCarriesItsOwnFields()
	{
		// The game is created first so that Iosdk has a running activity.
		Robolectric.buildActivity(DwarfTowerActivity.class).setup();
		Analytics.Init("UA-1-2");
		Analytics.SetCustomDimension(1, "dwarf");
		Analytics.SetCustomMetricsInt(2, 7);
		Analytics.TrackEvent("level", "won", "tower 3", 120);
		Analytics.TrackEvent("level", "lost");
		Analytics.TrackEvent("shop", "open", "gems");

		List<String> hits = ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(log -> log.msg)
			.collect(Collectors.toList());
		// The metric set as int 7 arrives as 7.0, because the builder stores metrics with
		// Float.toString.
		assertEquals(List.of(
			"hit UA-1-2 advertisingId=true {action=won, category=level, dimension1=dwarf, label=tower 3, metric2=7.0, value=120}",
			"hit UA-1-2 advertisingId=true {action=lost, category=level}",
			"hit UA-1-2 advertisingId=true {action=open, category=shop, label=gems}"), hits);
	}
}
