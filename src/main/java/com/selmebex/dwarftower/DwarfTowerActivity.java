/*
 * Registers itself with Iosdk as the running activity when created, so code that reads
 * Iosdk.getRunningActivity finds the game.
 */
package com.selmebex.dwarftower;

import android.app.Activity;
import android.os.Bundle;

import com.selmebex.iosdk.Iosdk;

/**
 * The game's activity, started once the game's data is ready.
 */
public class DwarfTowerActivity
	extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Iosdk.setRunningActivity(this);
	}
}
