/*
 * Copies three asset folders in turn, then sets the "copied" preference to true. The constructor's
 * argument is ignored.
 */
package app.cache;

import app.util.ScreenUtils;

public class CopyAssetsTask implements Runnable {

    public CopyAssetsTask(StickerFileCache stickerFileCache) {
    }

    @Override
    public void run() {
        AssetCopier assetCopier = new AssetCopier();
        assetCopier.copyAssets("MUSIC");
        assetCopier.copyAssets("SOUND");
        assetCopier.copyAssets("STICKER");

        ScreenUtils.putPref("copied", Boolean.TRUE);
    }
}
