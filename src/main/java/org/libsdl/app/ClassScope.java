/*
 * Logs, under the tag Ldd, each distinct shared library mapped into the current process, found by
 * scanning /proc/self/maps for lines ending in .so. An IOException ends the method before anything
 * is logged.
 */
package org.libsdl.app;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

//-------------------------------------------------
//-------------------------------------------------
public class ClassScope
{
	public static void print()
	{
		try
		{
			Set<String> libs = new HashSet<String>();

			String line;
			BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"));
			while((line = reader.readLine()) != null)
			{
				if(line.endsWith(".so"))
				{
					// The library path is the text after the last space of a maps line. The set
					// merges the several mappings one library has into a single entry.
					int n = line.lastIndexOf(" ");
					libs.add(line.substring(n + 1));
				}
			}
			reader.close();

			Log.d("Ldd", libs.size() + " libraries:");

			for(String lib : libs)
				Log.d("Ldd", lib);
		}
		catch(IOException e) {}
	}
}
