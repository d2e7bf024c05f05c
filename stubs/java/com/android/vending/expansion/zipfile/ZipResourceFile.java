/*
 * Stand-in for the APK expansion zip library: the entries of one or more zip files, read through
 * java.util.zip; an entry of a later file replaces the one of the same name.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
	/**
	 * Holds only the name and its zip here, unlike the library's entry, which also carries
	 * offsets, sizes and compression method.
	 */
	public static class ZipEntryRO
	{
		public String mFileName;
		ZipFile mZip;
	}

	private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

	void addPatchFile(File file) throws IOException
	{
		ZipFile zip = new ZipFile(file);
		for(Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
		{
			ZipEntryRO entry = new ZipEntryRO();
			entry.mFileName = e.nextElement().getName();
			entry.mZip = zip;
			mEntries.put(entry.mFileName, entry);
		}
	}

	public ZipEntryRO[] getAllEntries()
	{
		return mEntries.values().toArray(new ZipEntryRO[0]);
	}

	/** The entry's content, or null when there is no such entry. */
	public InputStream getInputStream(String assetPath) throws IOException
	{
		ZipEntryRO entry = mEntries.get(assetPath);
		return entry == null ? null : entry.mZip.getInputStream(entry.mZip.getEntry(assetPath));
	}
}
