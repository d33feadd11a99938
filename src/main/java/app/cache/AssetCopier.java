/*
 * Copies the entries listed under one asset folder into the same-named folder beneath the app's
 * internal files directory, 1 KB at a time. A target that already exists is skipped, so repeated
 * runs only add missing files. The target folder must already exist: opening the output there
 * throws an IOException, which skips that entry. Any failure is printed, and the loop moves on to
 * the next entry.
 */
package app.cache;

import android.content.res.AssetManager;

import app.init.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {

    public final void copyAssets(String path) {
        AssetManager assetManager = App.instance.application.getAssets();
        String[] files = null;
        try {
            // list returns names relative to path. If it throws, files stays null and nothing is
            // copied.
            files = assetManager.list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (files != null) for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(path +File.separator+ filename);
                // files already copied are skipped
                File outFile = new File(App.instance.application.getFilesDir().getAbsolutePath()+File.separator+path, filename);
                // The input is already open here, and continue still runs the finally block, which
                // closes it.
                if (outFile.exists()) continue;
                out = new FileOutputStream(outFile);
                try {
                    // read returns -1 at end of stream, and only the count actually read is
                    // written, so a short last chunk is not padded.
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // a partly copied file would pass for a copied one
                    outFile.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed whatever happened, and errors while closing are ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
