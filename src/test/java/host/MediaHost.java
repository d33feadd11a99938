/*
 * Registers files with Robolectric's media shadows so the app's queries about them get answers.
 * video() writes a 1 KB placeholder when the file is absent, then registers the same absolute path
 * with the timed extractor, with the retriever's metadata keys, with the frame-size table that
 * Frames reads, and as a row in the Store provider. image() adds only a Store row, and folder()
 * measures each file with ffprobe and grabs a thumbnail with ffmpeg before calling video(). Store
 * rows carry their 1-based position as _id, which Thumbnails uses to find a row's path and then
 * its ffmpeg thumbnail.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import app.render.decode.TimedExtractor;

import com.prilaren.nineties.jni.AudioCropper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host, the device's part: Robolectric's media classes answer only what is registered with
 * them. This registers a video (its track for the extractor, its metadata and frames for the
 * retriever, its MediaStore row and thumbnail), an image (its MediaStore row), or every video and
 * image of a folder (sizes and durations read with ffprobe, thumbnails taken with ffmpeg); the
 * player answers for any audio file.
 */
public final class MediaHost {

    /**
     * Looked up by the retriever shadow's own dataSource field, so a hit needs that source to
     * equal DataSource.toDataSource of the absolute path registered here.
     */
    private static final Map<DataSource, int[]> frameSizes = new ConcurrentHashMap<>();
    /**
     * Keyed by absolute path, the same string stored in a row's _data column; only folder() fills
     * it, so videos registered directly get the plain fallback thumbnail.
     */
    private static final Map<String, File> thumbnails = new ConcurrentHashMap<>();
    /**
     * The provider last registered; store() replaces it once the resolver no longer returns it.
     */
    private static Store store;

    /** A video of width x height, durationUs long, rotated by rotation degrees. */
    public static File video(File file, int width, int height, long durationUs, int rotation) throws IOException {
        // An existing file, such as one the muxer has just finished, keeps its contents, and its
        // real length goes into the row's _size.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Zero bytes only give the file a nonzero length; the media answers come from the
                // registrations below, not from these contents.
                out.write(new byte[1024]);
            }
        }
        String path = file.getAbsolutePath();
        // Integer division truncates, so a duration shorter than one FRAME_US registers zero
        // frames.
        TimedExtractor.register(path, (int) (durationUs / TimedExtractor.FRAME_US), width, height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        // The retriever reports milliseconds: 2,500,000 µs is stored as "2500".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationUs / 1000);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "" + rotation);
        frameSizes.put(DataSource.toDataSource(path), new int[]{width, height});
        // The _id is the row count before adding, so ids run 1, 2, 3 in insertion order and id n
        // sits at index n-1, which getThumbnail relies on. Values follow the video projection in
        // Store.query; registering the same file twice adds two rows.
        store().videos.add(new Object[]{store().videos.size() + 1, path, file.getName(),
                width + "x" + height, file.length(), file.lastModified() / 1000, durationUs / 1000});
        return file;
    }

    /** A JPEG or PNG picture. */
    public static File image(File file) {
        // Any name not ending in .png, including .jpeg, is given image/jpeg.
        String mime = file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        // Seconds, used for both date_added and date_modified.
        long date = file.lastModified() / 1000;
        store().images.add(new Object[]{store().images.size() + 1, file.getAbsolutePath(), mime, date, date});
        return file;
    }

    /** Every *.mp4 and picture of the folder. */
    public static void folder(File dir) throws IOException, InterruptedException {
        // listFiles gives null when dir is not a readable directory; nothing is registered then.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".mp4")) {
                // With csv=p=0 ffprobe prints the first video stream's "width,height" line and
                // then the format's duration line; stderr is merged in, so any error text lands in
                // lines.
                Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                        "-show_entries", "stream=width,height:format=duration", "-of", "csv=p=0:s=,",
                        file.getAbsolutePath()).redirectErrorStream(true).start();
                List<String> lines = new ArrayList<>();
                // The output is read to its end before waitFor, so the process cannot stall on a
                // full pipe.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        lines.add(line.trim());
                    }
                }
                probe.waitFor();
                // For example "1920,1080" and "12.345000" give 1920 x 1080 and 12,345,000 µs.
                String[] size = lines.get(0).split(",");
                long durationUs = (long) (Double.parseDouble(lines.get(1)) * 1000000);
                File thumbnail = File.createTempFile("thumb", ".png");
                thumbnail.deleteOnExit();
                // One frame scaled to 240 wide with an even height that keeps the aspect; -y lets
                // ffmpeg overwrite the empty temp file just created.
                new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", file.getAbsolutePath(), "-frames:v", "1",
                        "-vf", "scale=240:-2", thumbnail.getAbsolutePath()).start().waitFor();
                thumbnails.put(file.getAbsolutePath(), thumbnail);
                // Folder videos are always registered unrotated.
                video(file, Integer.parseInt(size[0]), Integer.parseInt(size[1]), durationUs, 0);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                image(file);
            }
        }
    }

    /**
     * The player's answer for any audio file, a path or an android.resource URI: its real
     * duration, read as the app's own audio library reads it. Not audio: no answer.
     */
    public static ShadowMediaPlayer.MediaInfo audio(DataSource source) {
        // The raw string the player was given: a file path or a URI.
        String name = ReflectionHelpers.getField(source, "dataSource");
        File file = new File(name);
        try {
            // A resource URI has no file behind it, so its content is copied to a temp file for
            // AudioCropper; any other name is used as a path as it stands.
            if (name.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
                file = File.createTempFile("audio", null);
                file.deleteOnExit();
                try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(name))) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // An unopenable resource gives no media info to the player.
            return null;
        }
        AudioCropper cropper = new AudioCropper(file.getPath());
        // Multiplied by 1000 and truncated to int for MediaInfo's duration.
        int durationMs = (int) (cropper.getDuration() * 1000);
        cropper.destroy();
        // A zero or negative duration is taken as "not audio".
        return durationMs > 0 ? new ShadowMediaPlayer.MediaInfo(durationMs, 0) : null;
    }

    /** The media provider of this test's sandbox, registered again after each test's reset. */
    private static Store store() {
        // After a reset the resolver returns another provider (or none) for the video URI, so a
        // fresh, empty Store replaces the cached one and earlier rows are dropped.
        if (store == null || ShadowContentResolver.getProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) != store) {
            store = new Store();
            // Registered under the MediaStore authority, so both the video and the image content
            // URIs reach this one provider.
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        }
        return store;
    }

    /** MediaStore's rows for the registered videos and images. */
    static class Store extends ContentProvider {
        final List<Object[]> videos = new ArrayList<>();
        final List<Object[]> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The table is chosen only by "/video/" in the path; projection, selection, args and
            // order are ignored, and every row comes back in insertion order.
            boolean video = uri.getPath().contains("/video/");
            // Column order matches the arrays built in video() and image().
            MatrixCursor cursor = new MatrixCursor(video
                    ? new String[]{"_id", "_data", "_display_name", "resolution", "_size", "date_modified", "duration"}
                    : new String[]{"_id", "_data", "mime_type", "date_added", "date_modified"});
            for (Object[] row : video ? videos : images) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: insert gives null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The retriever's frames: a plain picture of the registered video's size at any time. */
    @Implements(MediaMetadataRetriever.class)
    public static class Frames extends ShadowMediaMetadataRetriever {

        private Bitmap frame(int width, int height) {
            // The dataSource the base shadow stored on setDataSource; a source not registered
            // through video() yields null.
            int[] size = frameSizes.get((DataSource) ReflectionHelpers.getField(this, "dataSource"));
            if (size == null) {
                return null;
            }
            // A width or height of zero or less takes the registered size: getFrameAtTime asks for
            // 0 x 0 and gets the full size, while a scaled call for 320 x 180 gets exactly 320 x
            // 180 whatever the aspect.
            Bitmap bitmap = Bitmap.createBitmap(width > 0 ? width : size[0], height > 0 ? height : size[1],
                    Bitmap.Config.ARGB_8888);
            // One dark gray fill whatever the requested time.
            bitmap.eraseColor(Color.DKGRAY);
            return bitmap;
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // Frames registered with the base shadow take priority over the plain picture.
            Bitmap registered = super.getFrameAtTime(timeUs, option);
            return registered != null ? registered : frame(0, 0);
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
            Bitmap registered = super.getScaledFrameAtTime(timeUs, option, width, height);
            return registered != null ? registered : frame(width, height);
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            // BitmapParams are ignored; both overloads share the plain-picture fallback.
            return getFrameAtTime(timeUs, option);
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
                MediaMetadataRetriever.BitmapParams params) {
            return getScaledFrameAtTime(timeUs, option, width, height);
        }
    }

    /** MediaStore's video thumbnails: the first frame of a folder's video, else a plain picture. */
    @Implements(MediaStore.Video.Thumbnails.class)
    public static class Thumbnails {

        @Implementation
        protected static Bitmap getThumbnail(ContentResolver resolver, long id, int kind, BitmapFactory.Options options)
                throws IOException {
            // id is the row's 1-based _id, so row id-1 gives the _data path that keys the ffmpeg
            // thumbnail.
            File thumbnail = thumbnails.get((String) store().videos.get((int) id - 1)[1]);
            if (thumbnail != null) {
                byte[] png = Files.readAllBytes(thumbnail.toPath());
                // The caller's options go to the decoder, so settings such as sampling apply to
                // the PNG.
                return BitmapFactory.decodeByteArray(png, 0, png.length, options);
            }
            // Videos without an ffmpeg thumbnail get a 96 x 96 dark gray picture.
            Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.DKGRAY);
            return bitmap;
        }
    }
}
