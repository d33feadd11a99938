/*
 * Registers a subscriber on the default EventBus, passes StickerFileCache.completed two
 * FileDownloader tasks, and checks which event each posts. A task tagged with a sticker bean and a
 * category yields a StickerDownloadedEvent carrying both, and an untagged audio URL yields an
 * AudioDownloadedEvent. Unregistering in finally keeps this subscriber from catching events in
 * later tests.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.model.sticker.AudioDownloadedEvent;
import app.model.sticker.StickerDownloadedEvent;

import com.liulishuo.filedownloader.FileDownloader;

import nice.mob.soft.bean.StickerBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A finished download tells the editor what it waits for: the sticker and its category for a
 * sticker frame, a plain AudioDownloadedEvent for music and sound.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerFileCacheTest {

    @Test
    public void finishedDownloadPostsTheEventItsCallerReads() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            StickerBean bean = new StickerBean();
            // Tag 1 carries the bean and tag 2 the category. A @Subscribe with no thread mode is
            // delivered on the posting thread, so the fields are set by the time completed
            // returns.
            StickerFileCache.getInstance().completed(FileDownloader.getImpl()
                    .create("http://127.0.0.1/comic/pow/pow_1.png").setTag(1, bean).setTag(2, "comic"));
            assertSame(bean, events.item.bean);
            assertEquals("comic", events.item.category);
            // The sticker task must not also post the audio event.
            assertNull(events.frame);

            StickerFileCache.getInstance().completed(FileDownloader.getImpl().create("http://127.0.0.1/sunset.wav"));
            assertNotNull(events.frame);
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    public static class Events {
        StickerDownloadedEvent item;
        AudioDownloadedEvent frame;

        @Subscribe
        public void onEvent(StickerDownloadedEvent event) {
            item = event;
        }

        @Subscribe
        public void onEvent(AudioDownloadedEvent event) {
            frame = event;
        }
    }
}
