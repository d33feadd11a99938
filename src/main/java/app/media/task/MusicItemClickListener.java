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
import app.ui.adapter.MusicAdapter;
import app.ui.adapter.MusicChoiceAdapter;
import log.Log2;
import lib.net.download.DownloadManager;
import lib.net.download.DownloadTask;
import lib.recycler.adapter.helper.base.QuickAdapter;
import lib.text.format.util.StringUtils;

/**
 * Handles a click on a music category: it shows that category's list and installs a per-track
 * click handler that downloads the track or prepares it when it is already cached.
 */
public class MusicItemClickListener implements QuickAdapter.OnItemClickListener {

    public final EditActivity activity;
    public final MusicChoiceAdapter adapter;

    public MusicItemClickListener(EditActivity activity, MusicChoiceAdapter adapter) {
        super();

        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(QuickAdapter adapter, View view, int position) {
        // clicking on music category
        String key = (String) this.adapter.getItem(position);
        List<Music> musicList = DeltaFactory.instance().getMusicList(key);
        activity.bottomContent.setVisibility(View.VISIBLE);
        activity.toolbar.setVisibility(View.INVISIBLE);
        activity.musicCategoryGrid.setVisibility(View.VISIBLE);
        activity.soundCategoryGrid.setVisibility(View.INVISIBLE);
        String lang = DeltaFactory.instance().getLocalLanguageForMusic();
        activity.choiceTitle.setText(DeltaFactory.instance().getLocalizableStringForMusic(lang, key));
        MusicAdapter adapter2;
        if (activity.musicCategoryGrid.getAdapter() != null) {
            adapter2 = (MusicAdapter) activity.musicCategoryGrid.getAdapter();
            // A null list becomes empty only when reusing an existing adapter. A new adapter
            // receives null as it is.
            if (musicList == null) {
                musicList = new ArrayList<>();
            }
            adapter2.items = musicList;
            // Clears the selection because the positions now refer to different tracks.
            adapter2.selectedPosition = -1;
            adapter2.observable.notifyChanged();
        } else {
            adapter2 = new MusicAdapter(musicList);
            activity.musicCategoryGrid.setAdapter(adapter2);
        }
        final MusicAdapter finalAdapter = adapter2;

        // Replaced on every category click, so only the latest finalAdapter is referenced.
        adapter2.onItemClickListener = new QuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(QuickAdapter adapter, View view, int position) {
                Music music = (Music) finalAdapter.getItem(position);
                if (music == null) {
                    return;
                }
                if (!StickerFileCache.getInstance().hasPath(music.getAudioUrl())) {
                    DownloadTask task;
                    StickerFileCache cache = StickerFileCache.getInstance();
                    String musicUrl;
                    // Relative paths starting with '/' are resolved under the lower-cased category
                    // key; any other value is used as the full URL.
                    if (music.getAudioUrl().startsWith("/")) {
                        musicUrl = StringUtils.newBuilder("https://files.example/music/").append(music.getCategoryKey().toLowerCase()).append(music.getAudioUrl()).toString();
                    } else {
                        musicUrl = new StringBuilder().append("").append(music.getAudioUrl()).toString();
                    }
                    Log2.error(musicUrl);
                    byte[] cipherBytes = music.getAudioUrl().getBytes();
                    // The cache file name is the Base64 of the audio URL with flags 3 (NO_PADDING
                    // | NO_WRAP), so it stays a single line without '='.
                    String cipherString = new String(Base64.encode(cipherBytes, 3));
                    String fileExt = StickerFileCache.getExtension(music.getAudioUrl());
                    String localPath2 = cache.stickerDir + File.separator + cipherString + "." + fileExt;
                    if (!cache.hasPath(music.getAudioUrl())) {
                        if (DownloadManager.getImpl() == null) {
                            throw null;
                        } else {
                            task = new DownloadTask(musicUrl);
                            task.setPath(localPath2);
                            task.listener = cache;
                            task.start();
                        }
                    } else if (DownloadManager.getImpl().getStatus(musicUrl, localPath2) != -3) {
                        if (DownloadManager.Holder.INSTANCE == null) {
                            throw null;
                        } else {
                            task = new DownloadTask(musicUrl);
                            task.setPath(localPath2);
                            task.listener = cache;
                            task.start();
                        }
                    }
                    // Marks the track as loading and redraws only that row.
                    music.setLoading(true);
                    finalAdapter.observable.notifyItemRangeChanged(position, 1);
                    // Only the first pending track is remembered. Later clicks do not replace it
                    // until it is cleared.
                    if (MusicItemClickListener.this.activity.pendingMusic == null) {
                        MusicItemClickListener.this.activity.pendingMusic = music;
                    }
                } else {
                    EditActivity.prepareMusicOf(MusicItemClickListener.this.activity, music);
                }
            }
        };
    }
}
