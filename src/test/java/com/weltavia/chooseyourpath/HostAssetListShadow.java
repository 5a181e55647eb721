package com.weltavia.chooseyourpath;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Corrects Robolectric, not the app: the host's AssetManager.list names nested files
 * ("Sample/main.xmf") where Android names the folder ("Sample"). This keeps each entry's first
 * path segment once, as a device does.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class HostAssetListShadow extends ShadowArscAssetManager14
{
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException
	{
		// Null from the host listing passes through unchanged.
		String[] entries = ShadowArscAssetManager14.nativeList(ptr, path);
		if (entries == null)
		{
			return null;
		}
		// Keeps first-seen order; "Sample/main.xmf" and "Sample/author.txt" both reduce to a
		// single "Sample".
		Set<String> names = new LinkedHashSet<String>();
		for (String entry : entries)
		{
			names.add(entry.split("/")[0]);
		}
		return names.toArray(new String[0]);
	}
}
