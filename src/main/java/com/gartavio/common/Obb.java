/*
 * Static helpers that find the expansion file through GartavioApplication. They read its version
 * and size, build its expected file name, and check whether an asset is packed inside the APK
 * instead.
 */
package com.gartavio.common;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

class Obb {
	static int version(Activity activity) {
		return GartavioApplication.get(activity).obbVersion();
	}
	
	static long size(Activity activity) {
		return GartavioApplication.get(activity).obbSize();
	}
	
	static String filename(Activity activity) {
		GartavioApplication app = GartavioApplication.get(activity);
		
		// Example: with version 12 and package com.example.game, this yields
		// "main.12.com.example.game.obb".
		return "main." + app.obbVersion() + "." + app.getPackageName() + ".obb";
	}
	
	static boolean isEmbedded(Context c) {
		boolean embedded = false;
		
		try {
			// If the asset cannot be opened, the IOException is swallowed and the method returns
			// false.
			InputStream in = c.getAssets().open("main.ogg");
			embedded = in != null;
			if(embedded)
				in.close();
		} catch(IOException e) { }
		
		return embedded;
	}
}
