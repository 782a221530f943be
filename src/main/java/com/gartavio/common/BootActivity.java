/*
 * Decides at launch whether the game can start. onCreate builds a Play licensing checker unless
 * Obb.isEmbedded holds. onStart prunes old log files and every file in the expansion directories
 * not named Obb.filename. onResume then either starts at once or asks the checker for access.
 * startTheGame looks for a readable expansion file of the expected size, launches GartavioActivity
 * or PlayStoreDownloadActivity accordingly, and finishes this activity; _visible, set in onResume
 * and cleared in onPause, lets a denied check finish quietly once the screen is gone.
 */
package com.gartavio.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Entry point of the application: checks the licence and the expansion file,
 * then starts either the game or the downloader.
 */
public class BootActivity extends Activity {

    private final static String TAG = "BootActivity";

    private static final byte[] SALT = new byte[]{
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Created while the activity is constructed on the main thread, so toasts, licence retries and
     * startTheGame all run on that thread's looper, whatever thread posts them.
     */
    private final Handler _handler = new Handler();
    /**
     * Kept so each new toast, or a toast(null) call, can cancel the one still showing.
     */
    private Toast _toast = null;
    /**
     * True only between onResume and onPause; dontAllow reads it to decide between finishing and
     * retrying.
     */
    boolean _visible = false;

    /**
     * Stays null when the assets are embedded; onDestroy and onResume treat null as "no licence
     * check".
     */
    private LicenseChecker checker;

    /**
     * Logs the native library directory and the mapped name of "app" (libapp.so on Android), then
     * the DaveDlopenHack.dlopentest result for a fixed /data/data path and for the
     * nativeLibraryDir path; any Throwable is only logged, so this can never stop startup.
     */
    void sanityChecks () {
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getIntent().getComponent(), 
                                                                           PackageManager.GET_META_DATA);
            String libDir = activityInfo.applicationInfo.nativeLibraryDir;
            String libName = System.mapLibraryName("app");
            Log.i(TAG, "libDir: " + libDir);
            Log.i(TAG, "libName: " + libName);
     
            String lib1 = "/data/data/" + getPackageName() + "/lib/" + "libapp.so";
            String lib2 = libDir + "/" + libName;

            Log.i(TAG, "dlopen_lib1: " + DaveDlopenHack.dlopentest(lib1));
            Log.i(TAG, "dlopen_lib2: " + DaveDlopenHack.dlopentest(lib2));
        } catch (Throwable t) {
            Log.w(TAG, "dlopen_error", t);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Obb.isEmbedded(this)) {
            // No licensing needed if we've embedded the assets directly in the APK.
        } else {
            Log.i(TAG, "License check...");
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AESObfuscator aesobfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);
            ServerManagedPolicy servermanagedpolicy = new ServerManagedPolicy(this, aesobfuscator);
            String publicKey = GartavioApplication.get(this).getPublicKey();
            checker = new LicenseChecker(this, servermanagedpolicy, publicKey);
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because checker is only created when the assets are not embedded.
        if (checker != null) checker.onDestroy();
        super.onDestroy();
    }

    /**
     * Posts to the handler so it is callable from licence callbacks; a non-null text replaces the
     * current toast, while null only cancels it, as onPause and allow do.
     */
    private void toast(final String _text) {
        _handler.post(new Runnable(){
                public void run() {
                    if (_toast != null) {
                        _toast.cancel();
                        _toast = null;
                    }
                    if (_text != null) {
                        _toast = Toast.makeText(getApplicationContext(), _text, Toast.LENGTH_LONG);
                        _toast.show();
                    }
                }
            });
    }

    @Override
    protected void onStart() {
        super.onStart();

        sanityChecks();

        // Stash away the URI of the launching Intent
        GartavioApplication.get(this).maybePutUri(getIntent().getData());


        // Remove old .log file(s)
        {
            // Keyed by modification time, so lastKey is the newest log: with a.log at 100 and
            // b.log at 200, b.log is kept and a.log deleted. Two logs with equal times share a
            // key, so the earlier one put is dropped from the map and left on disk.
            SortedMap<Long, File> logs = new TreeMap<Long, File>();
            for (File f : getApplicationContext().getFilesDir().listFiles()) {
                String filename = f.getName();
                if (filename.endsWith(".log")) {
                    logs.put(f.lastModified(), f);
                }
            }
            // Without this guard lastKey would throw on a directory with no logs.
            if (logs.size() > 0) {
                // Keep the most recent log file, delete the older ones.
                logs.remove(logs.lastKey());

                for (File f : logs.values()) {
                    tryToBloodyDelete(f);
                }
            }
        }

        // Make sure that only one .obb file is lurking around.

        // Get the filename we're permitted to have an .obb file under.
        Set<String> permittedFilenames = new HashSet<String>();
        // Only this one name survives the loop below; any other file in an expansion directory is
        // deleted, whatever its extension.
        permittedFilenames.add(Obb.filename(this));
    

        // Clean every directory that might hold an .obb file.
        for (File dir : getGartavioObbDirs()) {
            // Entries can be null when a storage volume is unavailable, and listFiles returns null
            // for a missing directory.
            if (dir == null) continue;
            File[] obbfiles = dir.listFiles();
            if (obbfiles == null) continue;
            for (File f : obbfiles) {
                if (!permittedFilenames.contains(f.getName())) {
                    Log.i(TAG, "Deleting old .obb file: " + f.getAbsolutePath());
                    tryToBloodyDelete(f);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        _visible = true;

        // No checker means the assets are embedded, so the game starts without a licence check.
        if (checker == null) {
            startTheGame();
        } else {
            // Check if we are licensed
            checker.checkAccess(new LicenseCheckerCallback() {

                public void allow(int reason) {
                    Log.i(TAG, "allow: " + reason);
                    // Clears any "please wait" toast left by an earlier retry.
                    toast(null);
                    startTheGame();
                }

                public void dontAllow(int reason) {
                    Log.w(TAG, "dontAllow: " + reason);

                    // Once paused, a denial just closes the activity instead of showing UI.
                    if (!_visible) {
                        finish();
                        return;
                    }

                    // For reason 291 the same check is re-run one second later with this same
                    // callback, repeating until another answer arrives or the activity is no
                    // longer visible; any other reason opens the last licensing URL and finishes.
                    if (reason == 291) {
                        toast("Contacting Google Play, please wait...");
                        // Inside the anonymous class, this is the callback itself, captured so the
                        // delayed runnable can pass it back to checkAccess.
                        final LicenseCheckerCallback callback = this;
                        _handler.postDelayed(new Runnable(){
                                public void run() {
                                    checker.checkAccess(callback);
                                }
                            }, 1000);
                    } else {
                        checker.followLastLicensingUrl(BootActivity.this);
                        finish();
                    }
                }

                public void applicationError(int reason) {
                    // Logs with a fresh exception to record the stack, then throws so the error
                    // crashes the app instead of being ignored.
                    Log.e(TAG, "applicationError: " + reason, new RuntimeException());
                    throw new RuntimeException("applicationError: " + reason);
                }

            });
        }
}

    @Override
    protected void onPause() {
        // Cleared before the toast is cancelled so a denial arriving after this point finishes the
        // activity instead of retrying.
        _visible = false;
        toast(null);
        super.onPause();
    }

    private void startTheGame() {
        _handler.post(new Runnable(){
                public void run() {
                    boolean all_files_present = false;

                    if (Obb.isEmbedded(BootActivity.this)) {
                        Log.i(TAG, "OBB is embedded in the APK, great");
                        all_files_present = true;
                
                    } else {

                        all_files_present = false;

                        // The expansion file might be in one of a handful of spots
                        // in external storage, scoped by package name.
                        for (File dir : getGartavioObbDirs()) {
                            if (dir == null) continue;

                            File file = new File(dir, Obb.filename(BootActivity.this));
                            Log.i(TAG, "OBB path: " + file.getAbsolutePath());
                    
                            if (!file.exists()) {
                                Log.i(TAG, "OBB file doesn't exist.");
                                continue;
                            }
    
                            // An unreadable or wrongly sized file is deleted so the downloader can
                            // fetch it again; the loop then tries the next directory.
                            if (!file.canRead()) {
                                // If the .obb exists but isn't readable, we need to delete it and start over.
                                Log.w(TAG, "OBB file exists but isn't readable!");
                                tryToBloodyDelete(file);
                                continue;
                            }
    
                            // For example, with an expected size of 1000 a 900-byte file is
                            // deleted, and if no later directory has a valid copy the downloader
                            // starts.
                            if (file.length() != Obb.size(BootActivity.this)) {
                                Log.w(TAG, "OBB has the right name but the wrong size.");
                                tryToBloodyDelete(file);
                                continue;
                            }

                            // We managed to pass the gauntlet.
                            all_files_present = true;
                            // The first directory holding a valid file wins; later ones are not
                            // examined.
                            break;
                        }
                    }

                    if (all_files_present) {
                        startActivity(new Intent(BootActivity.this, GartavioActivity.class));
                    } else {
                        // If not, hightail it over to the downloader...
                        startActivity(new Intent(BootActivity.this, PlayStoreDownloadActivity.class));
                    }
                    // Finishes in both branches so Back does not return to this screen.
                    finish();
                }
            });
    }

    // Wraps getObbDirs(), which is only available from KitKat onwards.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public class Android19 {
        /**
         * Kept in its own class so the KitKat-only getObbDirs call is reached only behind the SDK
         * check in getGartavioObbDirs.
         */
        public File[] getObbDirs() {
            return(BootActivity.this.getObbDirs());
        }
    }
    File[] getGartavioObbDirs () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new Android19().getObbDirs();
        } else {
            // Before KitKat only one directory is searched: Android/obb/<package name> on external
            // storage.
            File sdcard = Environment.getExternalStorageDirectory();
            File obb = new File(sdcard, "Android/obb");
            File appobb = new File(obb, getPackageName());
            return new File[] { appobb };
        }
    }

    StorageManager getStorageManager() {
        return (StorageManager) getSystemService(STORAGE_SERVICE);
    }
    /**
     * Renames the file to a millisecond-stamped name (foo.log becomes <millis>.foo.log) and
     * deletes that, then deletes the original name too in case the rename failed; both results are
     * ignored, so a failed delete is silent.
     */
    void tryToBloodyDelete (File f) {

        Log.i(TAG, "Attempting to delete file: " + f.getAbsolutePath());

        // Rename the file before deleting it.
        File parent = f.getParentFile();
        File renamed = new File(parent, (Long.toString(System.currentTimeMillis()) + "." + f.getName()));
        f.renameTo(renamed);
        renamed.delete();

        // In case the rename was ineffectual.
        f.delete();
    }
}
