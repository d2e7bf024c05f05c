/*
 * Stand-in for the APK expansion zip library, which no registry here serves: opens the app's
 * expansion files from the device's OBB folder.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport
{
	/** The main file, overlaid by the patch file when patchVersion > 0; null when neither exists. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
		throws IOException
	{
		List<File> files = new ArrayList<File>();
		// The main file is looked up whatever mainVersion is, unlike the library, which does so
		// only when mainVersion > 0.
		files.add(Helpers.getExpansionFile(ctx, "main", mainVersion));
		if(patchVersion > 0)
		{
			files.add(Helpers.getExpansionFile(ctx, "patch", patchVersion));
		}
		ZipResourceFile zip = null;
		for(File file : files)
		{
			if(file.exists())
			{
				if(zip == null)
				{
					zip = new ZipResourceFile();
				}
				zip.addPatchFile(file);
			}
		}
		return zip;
	}
}
