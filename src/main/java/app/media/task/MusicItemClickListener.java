/*
 * Handles taps on the music-category grid and then on the tracks inside the chosen category. A
 * category tap loads that category's list from DeltaFactory, switches the bottom panel to the
 * music grid, and sets a localized title. It then installs a track-tap handler on the grid's
 * adapter. A track tap either prepares an already cached track on the activity or starts
 * downloading it into the StickerFileCache music directory. In the download case, the track is
 * marked as loading and remembered as pending.
 */
package app.media.task;

import android.util.Base64;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nice.mob.soft.resource.DeltaFactory;
import nice.mob.soft.resource.Music;
import nice.mob.soft.ui.EditActivity;

import app.cache.StickerFileCache;
import app.config.ConfigManager;
import app.ui.adapter.MusicAdapter;
import app.ui.adapter.MusicChoiceAdapter;
import log.Log2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

public class MusicItemClickListener implements BaseQuickAdapter.OnItemClickListener {

    public final EditActivity activity;
    public final MusicChoiceAdapter adapter;

    public MusicItemClickListener(EditActivity activity, MusicChoiceAdapter adapter) {
        super();

        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // clicking on music category
        String key = this.adapter.getItem(position);
        List<Music> musicList = DeltaFactory.instance().getMusicList(key);
        activity.bottomContent.setVisibility(View.VISIBLE);
        activity.toolbar.setVisibility(View.INVISIBLE);
        activity.musicCategoryGrid.setVisibility(View.VISIBLE);
        activity.soundCategoryGrid.setVisibility(View.INVISIBLE);
        String lang = DeltaFactory.instance().getLocalLanguageForMusic();
        activity.choiceTitle.setText(DeltaFactory.instance().getLocalizableStringForMusic(lang, key));
        MusicAdapter musicAdapter;
        // The grid adapter is reused when present. A null list is swapped for an empty one so the
        // grid clears; a new adapter instead receives the list as returned.
        if (activity.musicCategoryGrid.getAdapter() != null) {
            musicAdapter = (MusicAdapter) activity.musicCategoryGrid.getAdapter();
            if (musicList == null) {
                musicList = new ArrayList<>();
            }
            musicAdapter.setNewData(musicList);
        } else {
            musicAdapter = new MusicAdapter(musicList);
            activity.musicCategoryGrid.setAdapter(musicAdapter);
        }
        final MusicAdapter finalAdapter = musicAdapter;

        // Set on every category tap, replacing the track handler left by the previous category.
        musicAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Music music = (Music) finalAdapter.getItem(position);
                if (music == null) {
                    return;
                }
                if (!StickerFileCache.getInstance().hasMusic(music.getAudioUrl())) {
                    BaseDownloadTask task;
                    StickerFileCache cache = StickerFileCache.getInstance();
                    String musicUrl;
                    // A relative path is resolved under the base URL's music folder by lower-cased
                    // category. For example, category "Pop" with path "/a.mp3" gives baseUrl +
                    // "music/pop/a.mp3". A full URL is used unchanged.
                    if (music.getAudioUrl().startsWith("/")) {
                        musicUrl = new StringBuilder(ConfigManager.getInstance().baseUrl + "music/").append(music.getCategoryKey().toLowerCase()).append(music.getAudioUrl()).toString();
                    } else {
                        musicUrl = music.getAudioUrl();
                    }
                    Log2.error(musicUrl);
                    byte[] urlBytes = music.getAudioUrl().getBytes();
                    // The cache file name is the Base64 of the audio URL without padding or line
                    // wraps, so it stays a single line without '='.
                    String encodedUrl = new String(Base64.encode(urlBytes, Base64.NO_PADDING | Base64.NO_WRAP));
                    // The file name comes from the raw audio URL, not the resolved download URL,
                    // so the name does not depend on the base URL.
                    String fileExt = StickerFileCache.getExtension(music.getAudioUrl());
                    String localPath = cache.musicDir + File.separator + encodedUrl + "." + fileExt;
                    if (!cache.hasMusic(music.getAudioUrl())) {
                        task = FileDownloader.getImpl().create(musicUrl);
                        task.setPath(localPath);
                        // The cache object is the download listener, so it receives this task's
                        // progress and completion events.
                        task.setListener(cache);
                        task.start();
                    } else if (FileDownloader.getImpl().getStatus(musicUrl, localPath) != FileDownloadStatus.completed) {
                        task = FileDownloader.getImpl().create(musicUrl);
                        task.setPath(localPath);
                        task.setListener(cache);
                        task.start();
                    }
                    // The row is redrawn so its loading state shows.
                    music.setLoading(true);
                    finalAdapter.notifyItemChanged(position);
                    // Only the first track requested while none is pending is remembered; later
                    // taps do not replace it.
                    if (MusicItemClickListener.this.activity.pendingMusic == null) {
                        MusicItemClickListener.this.activity.pendingMusic = music;
                    }
                } else {
                    EditActivity.prepareMusicOf(MusicItemClickListener.this.activity, music);
                }
            }
        });
    }
}
