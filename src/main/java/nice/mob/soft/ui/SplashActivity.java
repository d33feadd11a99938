package nice.mob.soft.ui;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import app.effect.manager.StoragePathHolder;
import app.media.task.SplashCallbackImpl;
import app.media.task.SplashNavigateTask;
import app.render.util.ThreadPools;
import app.ui.base.BaseActivity;
import app.ui.dialog.UserAgreementDialog;

import co.musjoy.vidomix.pro.R;

/**
 * The launcher. Until the user agreement is accepted it asks for it (disagreeing closes the app);
 * then it prepares the storage folders and goes on to Home.
 */
public class SplashActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initData(android.os.Bundle savedInstanceState) {
        // A missing flag reads as false, so the first start shows the dialog; once it is true the
        // dialog is skipped.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_show_agreement", false)) {
            onAgreementAccepted();
        } else {
            new UserAgreementDialog(this, new SplashCallbackImpl(this)).show();
        }
    }

    public void onAgreementAccepted() {
        // The navigation work runs on a pool thread, off the UI thread.
        ThreadPools.execute(new SplashNavigateTask(this));
    }

    /**
     * The creations folder and the temp folder are made, both named with a trailing separator
     * since the files in them are named by appending to it; then Home opens.
     */
    public void prepareDirectories() {
        StoragePathHolder holder = StoragePathHolder.getInstance();
        File movies = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // "creations" folder is used then.
        holder.directory = (movies != null ? movies : new File(getFilesDir(), "creations")).getAbsolutePath()
                + File.separator;
        holder.ensureDirectory();
        // The same null case for the external cache: the internal cache folder is used instead.
        File temp = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "temp");
        temp.mkdirs();
        holder.tempDirectory = temp.getAbsolutePath() + File.separator;
        // Opening Home and finishing go through the UI thread, since this can run on a pool
        // thread; finish keeps back from returning to the splash.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                finish();
            }
        });
    }
}
