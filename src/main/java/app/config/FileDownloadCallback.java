/*
 * Handles the outcome of one file download. An encrypted download goes to an EncryptTask on a new
 * thread, and a plain download notifies ConfigManager at once. A missing file or a failed request
 * posts a ConfigEvent with code 2 on the EventBus.
 */
package app.config;

import java.io.File;

import app.config.event.ConfigEvent;

import com.zhy.http.okhttp.callback.FileCallBack;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

import log.Log2;

public class FileDownloadCallback extends FileCallBack {

    public final ConfigManager owner;
    public final String fileName;
    public final String folder;
    public final boolean encrypt;
    public final String url;

    public FileDownloadCallback(ConfigManager owner, String destFileDir, String destFileName, String url, String fileName, String folder, boolean encrypt) {
        // The superclass saves the body as destFileDir/destFileName. fileName also names the
        // encrypted output and the change notification.
        super(destFileDir, destFileName);
        this.owner = owner;
        this.url = url;
        this.fileName = fileName;
        this.folder = folder;
        this.encrypt = encrypt;
    }

    @Override
    public void onResponse(File file, int id) {
        Log2.warn("h download complete out." + folder + File.separator + fileName);
        if (encrypt) {
            // A null or absent file leaves nothing to encrypt, so it is reported with the same
            // code 2 as a request error.
            if (file != null && file.exists()) {
                new Thread(new EncryptTask(owner, file, fileName)).start();
            } else {
                EventBus.getDefault().post(new ConfigEvent(fileName, 2));
            }
        } else {
            // When no encryption is needed, the downloaded file is used as is.
            ConfigManager.notifyChanged(owner, fileName);
        }
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        Log2.warn("h download onError, url:" + url + " cause by:" + e.toString());
        EventBus.getDefault().post(new ConfigEvent(fileName, 2));
    }

}
