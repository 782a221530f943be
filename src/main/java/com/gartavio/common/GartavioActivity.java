/*
 * Hosts the game's native code in a NativeActivity and gives it Java helpers for screen metrics,
 * file paths, MD5 checksums, opening URLs, sharing, email with attachments, and finding or
 * launching companion packages. Startup wakes the screen and then runs NativeActivity.onCreate. If
 * that throws, loadNativeCodeHack loads the library by reflection and completes onCreate by hand.
 * Helpers that touch views or start activities post their work with runOnUiThread, because
 * pleaseFinish at least is called from the native thread. shareJourney sends the user's choice
 * back through the native shareJourneyResult, and the wake lock field is created once and shared
 * by every wakeScreen call.
 */
package com.gartavio.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NativeActivity;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class GartavioActivity extends NativeActivity {
    private static final String TAG = "GartavioActivity";
    
	/**
	 * Builds <external storage>/Android/obb/<package name> without checking that it exists;
	 * loadNativeCodeHack passes it to native code as the OBB path, and getExpansionFilePath builds
	 * the same directory and adds a file name.
	 */
	File getSorceryObbDir() {
		File dir = Environment.getExternalStorageDirectory();
		dir = new File(dir, "Android/obb");
		dir = new File(dir, getPackageName());
		return dir;
	}

	/**
	 * getExternalFilesDir can return null when external storage is unavailable, so this turns a
	 * null directory into a null path instead of throwing.
	 */
	String getAbsolutePath(File dir) {
		return (dir != null) ? dir.getAbsolutePath() : null;
	}

    /**
     * Created lazily by the first wakeScreen call and reused afterwards, so repeated calls
     * re-acquire one lock instead of making new ones.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Turns the screen on and keeps it bright for up to a minute.
     */
    void wakeScreen() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "80days");
        }

        // The timed acquire releases itself after 60 * 1000 = 60000 ms, so nothing has to release
        // it; any failure, such as a SecurityException when the permission is missing, is only
        // logged.
        try {
            wakeLock.acquire(60 * 1000 /* 60 seconds */);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to acquire wake lock", t);
        }
    }

    /**
     * If NativeActivity fails to load the native library, fall back to
     * loading it by reflection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        wakeScreen();
        
        // Any throwable from NativeActivity.onCreate is caught and passed on as the cause, so a
        // library-load failure goes to the reflective loader instead of crashing the activity at
        // once.
        try {
            super.onCreate(savedInstanceState);
        } catch (Throwable t) {
            Log.w(TAG, "NativeActivity failed to load the library", t);
            loadNativeCodeHack(t, savedInstanceState);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Refreshes HockeyApp's static device and app constants from this context; mailTo reads
        // PHONE_MANUFACTURER, PHONE_MODEL and ANDROID_VERSION from them for its subject line.
        net.hockeyapp.android.Constants.loadFromContext(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // tell the backup manager our data may have changed
        BackupManager bm = new BackupManager(this);
        // dataChanged only schedules a backup pass, and the backup agent decides later what is
        // saved; each stop schedules one whether or not anything changed.
        bm.dataChanged();
    }

    /**
     * Loads the native library through NativeActivity's private
     * loadNativeCode method and stores the resulting handle; called from
     * onCreate when the native code was not loaded.
     */
    void loadNativeCodeHack(Throwable t, Bundle savedInstanceState) {
        try {
            // Must match the private loadNativeCode signature exactly: library path, entry
            // function, message queue, internal, OBB and external paths, SDK level, asset manager
            // and saved state. A mismatch makes getDeclaredMethod throw, which ends in the
            // "reflection hack failed" exception.
            Class[] parameterTypes = new Class[] { String.class, 
                    String.class, MessageQueue.class, 
                    String.class, String.class, String.class, int.class, 
                    AssetManager.class, byte[].class};

            Method loadNativeCode = NativeActivity.class.getDeclaredMethod(
                    "loadNativeCode", parameterTypes);
            
            // for private methods, we still need this
            loadNativeCode.setAccessible(true);
            // The library path is the package's lib directory plus the fixed name libapp.so; saved
            // state is passed as null, so native code starts fresh even when savedInstanceState is
            // non-null.
            Object result = loadNativeCode.invoke(this,
                    "/data/data/" + getPackageName() + "/lib/libapp.so", 
                    "ANativeActivity_onCreate", Looper.myQueue(),
                    getAbsolutePath(getFilesDir()), 
                    getAbsolutePath(getSorceryObbDir()),
                    getAbsolutePath(getExternalFilesDir(null)), 
                    Build.VERSION.SDK_INT, 
                    getAssets(), null /* savedState */);
            // The handle comes back as an Integer or a Long depending on the platform; any other
            // result leaves code at 0 and is treated as failure.
            long code = 0;
            if (result instanceof Integer) {
                code = ((Integer)result).intValue();
            }
            if (result instanceof Long) {
                code = ((Long)result).longValue();
            }
            
            // Zero means no native instance was created; the original failure t is kept as the
            // cause.
            if (code == 0) {
                throw new RuntimeException("loadNativeCode failed!", t);
            }
            
            // if we found the library, set mNativeHandle also
            Field mNativeHandle = NativeActivity.class.getDeclaredField(
                    "mNativeHandle");
            mNativeHandle.setAccessible(true);
            // The private field is written at its own width, so on platforms with an int field the
            // long handle is narrowed by the cast.
            if (mNativeHandle.getType() == long.class) {
                mNativeHandle.setLong(this, code);
            } else {
                mNativeHandle.setInt(this, (int)code);
            }
        } catch (Throwable t2) {
            // Any reflective step failing in this block is fatal, since the activity cannot run
            // without its native code.
            throw new RuntimeException("reflection hack failed!", t2);
        }

        Log.w(TAG, "Great, we found the library! Let's finish onCreate.");

        // finish the rest of onCreate by hand
        try {
            // Replays what Activity.onCreate does after its own setup: notifying the Application's
            // registered ActivityLifecycleCallbacks that this activity was created.
            Method dispatchActivityCreated = 
                    Application.class.getDeclaredMethod(
                        "dispatchActivityCreated", 
                        new Class[] { Activity.class, Bundle.class });
            if (dispatchActivityCreated != null) {
                dispatchActivityCreated.setAccessible(true);
                dispatchActivityCreated.invoke(getApplication(), 
                        new Object[] { this, savedInstanceState });
            }
            
            // mark super.onCreate() as called
            Field mCalled = Activity.class.getDeclaredField("mCalled");
            // The framework throws SuperNotCalledException after onCreate returns unless mCalled
            // is true, and the failed super.onCreate never set it.
            if (mCalled != null) {
                mCalled.setAccessible(true);
                mCalled.setBoolean(this, true);
            }
        } catch (Throwable t3) {
            // Finishing onCreate is best effort here; a failure is logged and the activity carries
            // on with native code already loaded.
            Log.w(TAG, "failed to finish onCreate(), but let's soldier on...");
        }
    }

    /**
     * Wakes the screen and hides the system bars again.
     */
    public void hideStatusBar() {
        // Posted to the UI thread because system UI visibility must be changed on the thread that
        // owns the view hierarchy, and callers may be on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    wakeScreen();
                    
                    // Below API 14 neither branch runs, so the call only wakes the screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // android 4.4 supports full-screen mode
                        new Android19().enterFullScreen();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // android 4.0 can only dim the status bar
                        new Android14().hideStatusBar();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to hide status bar", t);
                }
            }
        });
        
    }
    
	@Override
	protected void onStart() {
		super.onStart();

        try {
            // Reapplied on every start because the system can clear immersive flags while the
            // activity is stopped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                new Android19().enterFullScreen();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to enter immersive mode", t);
        }
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
        try {
            // Regaining focus, for example after a dialog or the notification shade closes,
            // reapplies the flags; losing focus changes nothing.
            if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                new Android19().enterFullScreen();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to enter immersive mode", t);
        }
	}
	
	StorageManager getStorageManager() {
	    return (StorageManager)getSystemService(Context.STORAGE_SERVICE);
	}

	/**
	 * Inner class so it can reach getWindow; callers create it only after checking SDK_INT >=
	 * KITKAT, where the immersive flags exist.
	 */
	public class Android19 {
	    public void enterFullScreen() {
	        // The LAYOUT flags lay content out as if the bars were already hidden, so the surface
	        // keeps its size when the user swipes the bars back in.
	        getWindow().getDecorView().setSystemUiVisibility(0
	                // set flags for full screen
	                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    
                    // keep the bars hidden after the user swipes them in
	                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

	                // hide the navigation and status bars
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
	        );
	    }
	}
	
	/**
	 * Callers create this only after checking SDK_INT >= 14.
	 */
	public class Android14 {
	    public void hideStatusBar() {
	        // Low-profile mode dims the bars instead of hiding them; the value replaces any
	        // earlier flags instead of being ORed with them.
	        getWindow().getDecorView().setSystemUiVisibility(
	                View.SYSTEM_UI_FLAG_LOW_PROFILE);
	    }
	}
	
	/**
	 * Find a class by name, or null if it doesn't exist.
	 */
	public Class<?> findClass(String className) {
		try {
			// Looks the name up with this activity's class loader; only ClassNotFoundException
			// becomes null, and other loading errors propagate.
			return getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * For devices we suspect of being underpowered.
	 */
	public boolean isCrappyDevice() {
		// Always returns false, so callers never take an underpowered-device path.
		return false;
	}
	
	public boolean isAmazonDevice() {
		// True when either the lowercased manufacturer starts with amazon or the installer package
		// starts with com.amazon; getInstallerPackageName can return null, which the null check
		// treats as no match.
		if (android.os.Build.MANUFACTURER.toLowerCase().startsWith("amazon")) {
			return true;
		}
		String installer = getPackageManager().getInstallerPackageName(getPackageName());
		return installer != null && installer.startsWith("com.amazon");
	}
	
	/**
	 * Native code calls this after it exits; finish must run on the UI thread, so it is posted
	 * there.
	 */
	public void pleaseFinish() {
		Log.i(TAG, "Native code exited");

		// Called from the native thread, so make sure it happens on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Shutting down Java code...");
				finish();
			}

		});
	}
	
	Intent uriIntent(Uri uri) {
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	Intent urlIntent(final String url) {
		return uriIntent(Uri.parse(url));
	}
	
	List<ResolveInfo> activitiesFor(Intent i) {
		return getPackageManager().queryIntentActivities(i, 0);
	}
	
	/**
	 * Collects the distinct package names of activities that resolve the intent, so several
	 * activities from one package count once.
	 */
	Set<String> packagesFor(Intent i) {
		Set<String> result = new HashSet<String>();
		for (ResolveInfo r : activitiesFor(i)) {
			result.add(r.activityInfo.packageName);
		}
		return result;
	}
	
	/**
	 * An ActivityNotFoundException from startActivity is not caught here when nothing handles the
	 * URL.
	 */
	public void openURL(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivity(urlIntent(url));
			}
			
		});
	}
	
	public String maybeGetURL()
	{
		// Returns the URI held by the application as a string, or null when there is none.
		Uri uri = GartavioApplication.get(this).maybeTakeUri();
		return uri == null ? null : uri.toString();
	}
	
	/**
	 * Apps counted are those that handle the tweet URL minus those that also open an ordinary web
	 * URL, so a device with only browsers returns false.
	 */
	public boolean canTweet() {
		Set<String> twitterApps = packagesFor(urlIntent("https://twitter.com/intent/tweet"));
		// ignore plain web browsers
		for (String p : packagesFor(urlIntent("http://www.studio.example"))) {
			twitterApps.remove(p);
		}
		return !twitterApps.isEmpty();
	}
	
	public void tweet(final String msg, final String url, final String hashtags) {
		// A plain-text send whose text is msg, one space, then url; any app that accepts
		// ACTION_SEND text can receive it.
		final Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, msg + " " + url);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivity(i);
			}
		});
	}
	
	/**
	 * Inflated with a null parent, so the XML root's layout params only take effect once the view
	 * is added to a group.
	 */
	View inflate(int resource) {
		return getLayoutInflater().inflate(resource, null);
	}
	
	TextView inflateLabel(String text) {
		TextView label = (TextView) inflate(R.layout.share_label);
		label.setText(text);
		return label;
	}

	TextView inflateLabelSmall(String text) {
		TextView label = (TextView) inflate(R.layout.share_label_small);
		label.setText(text);
		return label;
	}
	
	SortedSet<String> twitterAccounts() {
		SortedSet<String> result = new TreeSet<String>();

		AccountManager am = AccountManager.get(this);
		if (am!=null) {
			for (Account a : am.getAccounts()) {
				if (a.type.startsWith("com.twitter")) {
					String n = a.name;
					if (!n.startsWith("@")) {
						n = "@" + n;
					}
					result.add(n);
				}
			}
		}

		return result;
	}
	
	/**
	 * Implemented in the native library; gets the chosen name together with the blockid that the
	 * native side passed to shareJourney.
	 */
	native void shareJourneyResult(int blockid, String result);
	
	/**
	 * Each way out of the dialog (Done in the text field, or a name button) dismisses it and
	 * reports one name; closing it with back reports nothing.
	 */
	public void shareJourney(final String existingName, final int blockid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean addedSimply = false;
				
				final ViewGroup group = (ViewGroup) inflate(R.layout.share);
				
				group.addView(inflateLabel("Please enter a name to help recipients identify your journeys:"));
				
				final EditText edit = (EditText) inflate(R.layout.share_edit);
				group.addView(edit);
				group.addView(inflate(R.layout.share_space));
				
				Set<String> accounts = twitterAccounts();
				// Maps each offered name to its button; the map is walked after the dialog exists
				// so each click listener can dismiss it.
				final Map<String,Button> buttons = new HashMap<String,Button>();
				
				// The existing name gets its own button only when it is not also a twitter
				// account, so one name never gets two buttons.
				if (existingName != null && existingName.length() > 0) {
					if (!accounts.contains(existingName)) {
						if (!addedSimply) {
							group.addView(inflateLabel("Or simply:"));
							addedSimply = true;
						}
						Button b = (Button) inflate(R.layout.share_button);
						b.setText("Use \"" + existingName + "\"");
						group.addView(b);
						buttons.put(existingName, b);
					}
				}
				
				for (String account : accounts) {
					if (!addedSimply) {
						group.addView(inflateLabel("Or simply:"));
						addedSimply = true;
					}
					Button b = (Button) inflate(R.layout.share_twitter);
					b.setText("Use " + account);
					group.addView(b);
					buttons.put(account, b);
				}
				
				// The visibility note appears only when at least one twitter account button was
				// added.
				if (!accounts.isEmpty()) {
					group.addView(inflateLabelSmall("If you use your Twitter name, it will be visible to other players who stumble across your adventures on the map."));
				}
				
				// show() returns the dialog, which the listeners below capture so they can dismiss
				// it.
				final AlertDialog dialog = new AlertDialog.Builder(GartavioActivity.this)
					.setTitle("Your name")
					.setIcon(GartavioApplication.get(GartavioActivity.this).iconSmall())
					.setView(group)
					.show();
				
				edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean result = false;
						// Only the IME Done action submits; other actions return false so default
						// handling continues.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							dialog.dismiss();
							String name = v.getText().toString();
							// An empty entry falls back to the fixed name "PASSEPARTOUT", so
							// native code always receives a non-empty name.
							if (name == null || name.length() == 0) {
								name = "PASSEPARTOUT";
							}
							shareJourneyResult(blockid, name);
							result = true;
						}
						return result;
					}
				});
				
				// name is final per iteration, so each listener reports the name of its own
				// button.
				for (final String name : buttons.keySet()) {
					Button b = buttons.get(name);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							shareJourneyResult(blockid, name);
						}
						
					});
				}
			}
			
		});
	}
	
    /**
     * Resolves the manifest label through the package manager, so a localized label is returned
     * when one exists.
     */
    public String appName() {
    	ApplicationInfo info = getApplicationInfo();
    	return info.loadLabel(getPackageManager()).toString();
    }

	/**
	 * A missing file is created empty so its URI can still be attached; if creating it throws, the
	 * file is skipped and nothing is added to attachments.
	 */
	void addAttachment(File file, Intent intent, Collection<Uri> attachments) {
		if (!file.exists()) {
			Log.w(TAG, "File doesn't exist, creating it: " + file.getAbsolutePath());
			try {
				file.createNewFile();
			} catch (Throwable e) {
				Log.w(TAG, "Failed to create file!", e);
				return;
			}
		}
		
		Log.i(TAG, "Attaching file: " + file.getAbsolutePath());
		
		// Makes the file readable by all users, then gets a content URI from the FileProvider
		// whose authority is the package name; getUriForFile fails unless a provider with that
		// authority covers the file's directory.
		file.setReadable(true, false);
		Uri uri = FileProvider.getUriForFile(this, getPackageName(), file);

		// let every app that can handle the intent read the file
		for (String p : packagesFor(intent)) {
			// Read access is granted to each package that resolves this intent, because the intent
			// sets no grant flag of its own.
			grantUriPermission(p, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
    	attachments.add(uri);
	}
		
	public void mailTo(final String address, final String body, final String attachment) {
		Log.i(TAG, "mailTo: " + address);

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		
		/* Fill it with Data */
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		// Subject format: app label, "v" and version name, then manufacturer, model and OS version
		// in parentheses, all from HockeyApp constants loaded in onResume.
		intent.putExtra(Intent.EXTRA_SUBJECT, 
				String.format("%s v%s (%s %s, OS %s)", 
						appName(), versionName(), 
						net.hockeyapp.android.Constants.PHONE_MANUFACTURER, 
						net.hockeyapp.android.Constants.PHONE_MODEL,
						net.hockeyapp.android.Constants.ANDROID_VERSION));
		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		// The named attachment goes first, then each file in the files directory whose name ends
		// in .log, all sent as one EXTRA_STREAM list.
		if (attachment != null) {
	    	ArrayList<Uri> attachments = new ArrayList<Uri>();
			addAttachment(new File(attachment), intent, attachments);
			// attach the log files as well
			for (File f : getApplicationContext().getFilesDir().listFiles()) {
				if (f.getName().endsWith(".log")) {
					addAttachment(f, intent, attachments);
				}
			}
	    	intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        // When no activity takes the intent directly, a chooser titled "Send email" is
		        // started instead.
		        try {
		        	startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		    		startActivity(Intent.createChooser(intent, "Send email"));
		        }
			}
		});
	}
	
	/**
	 * Returns the app's internal files directory, which is also where mailTo looks for .log files.
	 */
	public String getDocumentsDir() {
		return getApplicationContext().getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Returns the public Downloads directory path without creating it or checking that it exists.
	 */
	public String getPublicDocumentsDir() {
        return Environment.getExternalStoragePublicDirectory(
        		Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}
	
	/**
	 * The same directory as getSorceryObbDir with the file name from Obb.filename added.
	 */
	public String getExpansionFilePath() {
		File dir = Environment.getExternalStorageDirectory();
		dir = new File(dir, "Android/obb");
		dir = new File(dir, getPackageName());
		dir = new File(dir, Obb.filename(this));
		return dir.getAbsolutePath();
	}
	
	/**
	 * Screen info for native code.
	 * 
	 * @return an array of 9 floats:
	 * 
	 * 	- density (falls back to 1 if the reported value is out of range)
	 * 	- outer left
	 * 	- outer top
	 * 	- outer width
	 * 	- outer height
	 * 	- inner left
	 * 	- inner top
	 * 	- inner width
	 *  - inner height
	 *
	 * The outer rectangle is the decor view's visible area, the inner one is
	 * the visible display frame of the window.
	 */
	public float[] getScreenInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float density = dm.density;
		// Accepts densities from 0.1 to 10; otherwise it derives one from densityDpi, so 320 dpi /
		// 160 = 2.0. NaN fails both ordered comparisons, so it is tested separately.
		if (density < 0.1f || density > 10.0f || Float.isNaN(density)) {
			Log.w(TAG, "DisplayMetrics.density returned weird value(" + density + 
					"), trying densityDpi");
			density = dm.densityDpi / 160.0f;
		}
		if (density < 0.1f || density > 10.0f || Float.isNaN(density)) {
			Log.w(TAG, "Density is still weird(" + density + "), I give up");
			density = 1.0f;
		}

		Rect outerRect = new Rect();
		Rect surfaceRect = new Rect();
		Window wind = getWindow();
		// Outer is the decor view's visible rectangle in screen coordinates; inner is the part of
		// the display the window can see, without system decorations such as the status bar.
		wind.getDecorView().getGlobalVisibleRect(outerRect);
		wind.getDecorView().getWindowVisibleDisplayFrame(surfaceRect);

	    return new float[] {
		    density,
	        outerRect.left,
	        outerRect.top,
	        outerRect.width(),
	        outerRect.height(),
	        surfaceRect.left,
	        surfaceRect.top,
	        surfaceRect.width(),
	        surfaceRect.height()
	    };
	}
	
	/**
	 * Returns 32 lowercase hex digits, or null when MD5 is unavailable or the file cannot be
	 * opened; read errors become a RuntimeException.
	 */
	public String getMD5(String filename) {
	    MessageDigest digest;
    	try {
    		digest = MessageDigest.getInstance("MD5");
    	} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception while getting digest", e);
	        return null;
    	}
        InputStream is;
		try {
			File file = new File(filename);
			is = new FileInputStream (file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Exception while getting FileInputStream", e);
			return null;
		}
		byte[] buffer = new byte[8192];
		try {
			int read = 0;
			// read returns -1 at end of stream; with a non-empty buffer it does not return 0, so
			// the > 0 test only stops at the end.
			while( (read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			
		    byte[] md5sum = digest.digest();
		    // Signum 1 keeps the value non-negative; toString(16) drops leading zeros, so a digest
		    // whose first byte is 0x0F gives 31 digits, and the format pads one '0' back on the
		    // left.
		    BigInteger bigInt = new BigInteger(1, md5sum);
		    String output = bigInt.toString(16);
		    // Fill to 32 chars
		    output = String.format("%32s", output).replace(' ', '0');
		    return output;
		}
		catch(IOException e) {
			throw new RuntimeException("Unable to process file for MD5", e);
		}
		finally {
			try {
				// Runs on the success path and the error path alike; a failure to close is only
				// logged.
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "Exception on closing MD5 input stream", e);
			}
		}
	}
	
	/**
	 * For part 2 this looks up "com.gartavio.sorcery2"; NameNotFoundException leaves the result
	 * false.
	 */
	public boolean isPartInstalled(int part) {
        String packageName = "com.gartavio.sorcery" + part;
        PackageManager pm = getPackageManager();
		boolean isIt = false;
		try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            isIt = info != null;
		} catch (PackageManager.NameNotFoundException e) {
		}
		Log.i(TAG, "Checking for package " + packageName + ": " + (isIt ? "yes" : "no"));
		return isIt;
	}
	
	public void openPart(final int part) {
		final String myPart = getPackageName();
		// Replaces the last character of this package's name with the part number, so a name
		// ending in "1" with part 3 ends in "3".
		final String pCustom = myPart.substring(0, myPart.length() - 1) + part;

		final String pStandard = "com.gartavio.sorcery" + part;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PackageManager pm = getPackageManager();
				Log.i(TAG, "Trying to open or install package: " + pStandard);
				Intent i;
				// Tries in order: launch the custom package, launch the standard package, open a
				// store page, then the web page.
				i = pm.getLaunchIntentForPackage(pCustom);
				if (i != null) {
					Log.i(TAG, "Opening custom package: " + pCustom);
					startActivity(i);
				} else {
					i = pm.getLaunchIntentForPackage(pStandard);
					if (i != null) {
						Log.i(TAG, "Opening custom package: " + pStandard);
						startActivity(i);
					} else {
						boolean success;

						// try amazon first if it's an amazon device
						if (isAmazonDevice()) {
							// On these devices parts up to 2 are looked up under the custom
							// package name and later parts under the standard name.
							if (part <= 2) {
								success = maybeOpenURL("amzn://apps/android?p=" + pCustom);
								if (success) {
									return;
								}
							} else {
								success = maybeOpenURL("amzn://apps/android?p=" + pStandard);
								if (success) {
									return;
								}
							}
						} else {
							success = maybeOpenURL("market://details?id=" + pStandard);
							if (success) {
								return;
							}
						}
						
						// Reached only when the store link could not be opened; the error is
						// logged if the web page cannot be opened either.
						success = maybeOpenURL("http://www.studio.example/sorcery/");
						if (!success) {
							Log.e(TAG, "*** Failed to open or install package: " + pStandard);
						}
					}
				}
			}
		});
	}
	
	private boolean maybeOpenURL(String str) {
		Uri uri = Uri.parse(str);
		PackageManager pm = getPackageManager();
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// MATCH_DEFAULT_ONLY lists only activities that accept CATEGORY_DEFAULT, the ones an
		// implicit startActivity can reach, so a non-empty list means the URL can be opened.
		List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		boolean couldOpen;
		if (list.size() > 0) {
			Log.i(TAG, "*** Opening URL: " + str);
			i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
			couldOpen = true;
		} else {
			Log.i(TAG, "*** Unable to open URL: " + str);
			couldOpen = false;
		}
		return couldOpen;
	}
	
	private PackageInfo packageInfo() {
		try {
			// The lookup is for this app's own package; a NameNotFoundException is rethrown
			// unchecked, so callers need no checked-exception handling.
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	private String versionName() {
		return packageInfo().versionName;
	}
	private int versionCode() {
		return packageInfo().versionCode;
	}

	public String getLocale() {
		// Uses the default Locale's toString, language and country joined by an underscore, for
		// example en_US.
		return Locale.getDefault().toString();
	}

	native void initBreakpad(String dir);
}
