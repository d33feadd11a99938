/*
 * Handles a tap on a sound category by showing the sound grid with the category's localized title
 * and filling it with that category's sounds, reusing the grid's existing adapter when there is
 * one. A tap on a sound then prepares it at once if it is cached. Otherwise the sound is
 * downloaded into the cache directory, marked as loading and remembered as the pending sound.
 */
package app.media.task;

import android.util.Base64;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.cache.StickerFileCache;
import app.config.ConfigManager;
import app.ui.adapter.MusicChoiceAdapter;
import app.ui.adapter.SoundAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import log.Log2;
import nice.mob.soft.resource.DeltaFactory;
import nice.mob.soft.resource.Sound;
import nice.mob.soft.ui.EditActivity;

public class SoundItemClickListener implements BaseQuickAdapter.OnItemClickListener {

  public final EditActivity activity;
  public final MusicChoiceAdapter adapter;

  @Override
  public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
    // The outer adapter's item is the category key, used both to fetch the sounds and to look up
    // the localized title.
    String category = this.adapter.getItem(pos);
    List<Sound> list = DeltaFactory.instance().getSoundList(category);
    activity.bottomContent.setVisibility(View.VISIBLE);
    activity.toolbar.setVisibility(View.INVISIBLE);
    activity.musicCategoryGrid.setVisibility(View.INVISIBLE);
    activity.soundCategoryGrid.setVisibility(View.VISIBLE);
    String language = DeltaFactory.instance().getLocalLanguageForSound();
    activity.choiceTitle.setText(DeltaFactory.instance().getLocalizableStringForSound(language, category));
    SoundAdapter soundAdapter;
    // When the adapter is reused, a null list becomes an empty one; a new adapter gets the list as
    // it is.
    if (activity.soundCategoryGrid.getAdapter() != null) {
      soundAdapter = (SoundAdapter) activity.soundCategoryGrid.getAdapter();
      soundAdapter.setNewData(list == null ? new ArrayList<>() : list);
    } else {
      soundAdapter = new SoundAdapter(list);
      activity.soundCategoryGrid.setAdapter(soundAdapter);
    }
    final SoundAdapter finalAdapter = soundAdapter;
    // The sound click listener is replaced on every category tap and is bound to whichever adapter
    // is current.
    soundAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

      @Override
      public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
        Sound sound = (Sound) finalAdapter.getItem(pos);
        if (sound == null) return;
        if (!StickerFileCache.getInstance().hasSound(sound.getAudioUrl())) {
          StickerFileCache cache = StickerFileCache.getInstance();
          // An audio URL that starts with a slash is resolved against the configured base URL,
          // under sound/ plus the category key; e.g. key a and /b.mp3 give baseUrl +
          // sound/a/b.mp3.
          String audioUrl = sound.getAudioUrl().startsWith("/") ? ConfigManager.getInstance().baseUrl + "sound/" + sound.getCategoryKey() + sound.getAudioUrl() : sound.getAudioUrl();
          Log2.error(audioUrl);
          final String url = audioUrl;
          // The cache file name is the original audio URL, Base64-encoded without padding or line
          // wraps, followed by the URL's extension.
          final String path = cache.soundDir + File.separator + new String(Base64.encode(sound.getAudioUrl().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP)) + "." + StickerFileCache.getExtension(sound.getAudioUrl());
          if (!cache.hasSound(sound.getAudioUrl())) {
            // The download writes to the cache path and reports to the cache object, which acts as
            // its listener.
            BaseDownloadTask task = FileDownloader.getImpl().create(url);
            task.setPath(path);
            task.setListener(cache);
            task.start();
          } else if (FileDownloader.getImpl().getStatus(url, path) != FileDownloadStatus.completed) {
            BaseDownloadTask task = FileDownloader.getImpl().create(url);
            task.setPath(path);
            task.setListener(cache);
            task.start();
          }
          // The item is redrawn in its loading state; only the first pending sound is kept, so
          // later taps do not replace it.
          sound.setLoading(true);
          finalAdapter.notifyItemChanged(pos);
          if (activity.pendingSound == null) activity.pendingSound = sound;
        } else {
          // The sound is already cached, so it goes straight to the activity to be prepared.
          EditActivity.prepareSoundOf(activity, sound);
        }
      }
    });
  }

  public SoundItemClickListener(EditActivity activity, MusicChoiceAdapter adapter) {
    this.activity = activity;
    this.adapter = adapter;
  }
}
