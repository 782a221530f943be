/*
 * Loads expansion-file (OBB) metadata from a bundled properties asset when the app starts and
 * exposes its version and size to the rest of the package. It also holds a single Uri that one
 * component can leave behind and another can pick up once, guarded by the application's own lock.
 * Subclasses supply the license public key and the icon and logo resource ids used by the download
 * screen and service. The static get helpers cast an Activity's or Service's Application to this
 * type, so the app's Application class must extend it.
 */
package com.gartavio.common;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class GartavioApplication extends Application {
	private static final String TAG = "GartavioApplication"; 

	/**
	 * Filled by onCreate from the asset main.obb.properties. It is null until onCreate has run, so
	 * obbVersion and obbSize must not be called earlier.
	 */
	private Properties mainProps;
	/**
	 * One-shot handoff slot, written by maybePutUri and cleared by maybeTakeUri, both while
	 * holding the lock on this instance.
	 */
	private Uri uri = null;

	// ------------------------------------------------------------------------
	// Super Methods
	// ------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			AssetManager asset = getAssets();

			mainProps = new Properties();
			InputStream in = asset.open("main.obb.properties");
			try {
				mainProps.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or unreadable properties asset is rethrown unchecked, which stops the app
			// from starting.
			throw new RuntimeException(e);
		}
	}

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	public final int obbVersion() {
		// A missing "version" key makes parseInt receive null and throw NumberFormatException. The
		// same holds for "size" in obbSize.
		return Integer.parseInt(mainProps.getProperty("version"));
	}
	
	public final long obbSize() {
		return Long.parseLong(mainProps.getProperty("size"));
	}
	
	void maybePutUri(Uri e) {
		synchronized(this) {
			// A null argument is only logged, so any Uri stashed earlier is kept rather than
			// cleared.
			if(e == null)
				Log.i(TAG, "URI is null");
			else { 
				Log.i(TAG, "Stashing URI: " + e.toString());
				uri = e;
			}
		}
	}

	Uri maybeTakeUri() {
		synchronized(this) {
			Uri take = uri;

			// Clearing the slot before returning means each stashed Uri is returned at most once.
			// Later calls get null until something new is stashed.
			uri = null;
			
			if(take != null)
				Log.i(TAG, "Retrieved URI: " + take.toString());
			
			return take;
		}
	}
	
	/**
	 * The activity the download screen starts for its Boot and Retry buttons. Subclasses may
	 * return another class.
	 */
	public Class<?> bootActivity() {
		return BootActivity.class;
	}
	
	// ------------------------------------------------------------------------
	// Abstract
	// ------------------------------------------------------------------------

	public abstract String getPublicKey();
	
	public abstract int icon();
	public abstract int iconSmall();
	public abstract int logo();
	
	// ------------------------------------------------------------------------
	// Static
	// ------------------------------------------------------------------------
	
	static GartavioApplication get(Activity activity) {
		return ((GartavioApplication) activity.getApplication());
	}
	
	static GartavioApplication get(Service service) {
		return ((GartavioApplication) service.getApplication());
	}
}
