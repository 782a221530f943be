/*
 * Replaces the launcher's assets with an AssetManager over a temporary zip holding one entry,
 * assets/main.ogg, so launcher code that looks for that asset finds it. The manager is built on
 * the first getAssets call and reused after that.
 */
package com.gartavio.common;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The launcher as it runs from an APK that embeds assets/main.ogg. */
public class EmbeddedBootActivity extends com.gartavio.sorcery.BootActivity {
    private AssetManager assets;

    @Override
    public AssetManager getAssets() {
        if (assets == null) {
            try {
                File apk = File.createTempFile("embedded", ".apk");
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
                    out.putNextEntry(new ZipEntry("assets/main.ogg"));
                    out.write(0);
                }
                assets = new AssetManager();
                assets.addAssetPath(apk.getPath());
            } catch (IOException e) {
                // getAssets cannot throw a checked exception, so a failure while building the zip
                // is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
        return assets;
    }
}
