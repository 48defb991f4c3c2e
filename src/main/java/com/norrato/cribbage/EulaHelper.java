/*
 * Records EULA acceptance in shared preferences and loads the EULA text from the app's assets. If
 * the text cannot be read, it returns empty text.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class EulaHelper
{
	protected static void accept(SharedPreferences prefs) {
		// commit writes synchronously, so the flag is stored before this method returns.
		prefs.edit().putBoolean("eula.accepted", true).commit();
	}
	
	protected static CharSequence readEula(Context context) {
		BufferedReader in = null;
        CharSequence retVal = "";
		try {
			in = new BufferedReader(new InputStreamReader(
				context.getAssets().open("EULA")), 8192);
			String line;
			StringBuilder buffer = new StringBuilder();

			// readLine drops line terminators, so each line, the last one included, is ended again
			// with '\n'.
			while((line = in.readLine()) != null)
				buffer.append(line).append('\n');

			retVal = buffer;
		}
		catch(IOException e) {
			// Unreadable EULA yields an empty text
		}
		finally {
			closeQuietly(in);
		}
		
		return retVal;
	}
	
	private static void closeQuietly(Closeable closeable) {
		try {
			if(closeable != null)
				closeable.close();
		}
		catch(IOException e) {
		}
	}
}
