/*
 * Saves or shares PNG bytes on background threads and reports a status code through a Result
 * callback. save writes into Pictures/ZimaChat, through MediaStore on Android Q and later, or
 * before that as a direct file followed by a media scan. share writes a UUID-named file into the
 * cache's zimachat-share directory, which the image provider reads. It then builds a content URI
 * for that file and opens a chooser on the UI thread. cleanup and share both prune files older
 * than a day from that directory.
 */
package ir.weldevia.zimachat.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public final class ZimaChatMedia {
    /**
     * Statuses used here: 1 saved, -1 saving hit a SecurityException, 3 share chooser started, -2
     * any other failure.
     */
    public interface Result {
        void onResult(int status);
    }

    private ZimaChatMedia() {
    }

    public static void cleanup(Activity activity) {
        new Thread(
                () -> deleteStaleFiles(new File(activity.getCacheDir(), "zimachat-share")),
                "ZimaChat-share-cleanup"
        ).start();
    }

    /**
     * Deletes only files that match the provider's UUID .png name pattern and were last modified
     * more than 24 hours (86,400,000 ms) ago. A directory that is missing or cannot be listed, so
     * that listFiles returns null, is skipped.
     */
    private static void deleteStaleFiles(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File file : files) {
            if (file.isFile() && file.getName().matches("[a-f0-9\\-]{36}\\.png")
                    && file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }

    private static void saveToPictures(Activity activity, byte[] bytes, String filename)
            throws IOException {
        File directory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "ZimaChat");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create folder");
        }
        // The random UUID prefix keeps repeated saves with the same filename from overwriting each
        // other.
        File output = new File(directory, UUID.randomUUID().toString() + "-" + filename);
        try {
            try (FileOutputStream stream = new FileOutputStream(output)) {
                stream.write(bytes);
            }
            MediaScannerConnection.scanFile(
                    activity, new String[] {output.getAbsolutePath()}, new String[] {"image/png"},
                    null);
        } catch (Exception exception) {
            // On any write or scan failure, the partial file is removed before the exception
            // propagates.
            output.delete();
            throw exception;
        }
    }

    private static void saveToMediaStore(Activity activity, byte[] bytes, String filename)
            throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/ZimaChat");
        // IS_PENDING=1 hides the entry until the bytes are written, and the later update to 0
        // publishes it; a row count other than one is treated as failure.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri image = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (image == null) {
            throw new IOException("Cannot create image");
        }
        try {
            try (OutputStream stream = resolver.openOutputStream(image, "w")) {
                if (stream == null) {
                    throw new IOException("Cannot open image");
                }
                stream.write(bytes);
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            if (resolver.update(image, values, null, null) != 1) {
                throw new IOException("Cannot publish image");
            }
        } catch (Exception exception) {
            // Deletes the half-created entry; errors from that cleanup are ignored, so the
            // original exception is the one rethrown.
            try {
                resolver.delete(image, null, null);
            } catch (Exception ignored) {
            }
            throw exception;
        }
    }

    public static void save(
            Activity activity, byte[] bytes, String filename, Result callback
    ) {
        new Thread(() -> {
            // Starts at -2, so any exception other than SecurityException reports failure; the
            // callback runs on this worker thread, not on the UI thread.
            int status = -2;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveToMediaStore(activity, bytes, filename);
                } else {
                    saveToPictures(activity, bytes, filename);
                }
                status = 1;
            } catch (SecurityException ignored) {
                status = -1;
            } catch (Exception ignored) {
            }
            callback.onResult(status);
        }, "ZimaChat-save-image").start();
    }

    public static void share(
            Activity activity, byte[] bytes, String filename, Result callback
    ) {
        new Thread(() -> {
            File output = null;
            try {
                File directory = new File(activity.getCacheDir(), "zimachat-share");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create share folder");
                }
                // Stale files are pruned first. Then the new image plus every remaining file must
                // fit in 128 MiB (134,217,728 bytes), or the share fails before anything is
                // written.
                deleteStaleFiles(directory);
                long total = bytes.length;
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            total += file.length();
                        }
                    }
                }
                if (total > 128L * 1024L * 1024L) {
                    throw new IOException("Share storage is full");
                }
                output = new File(directory, UUID.randomUUID().toString() + ".png");
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    stream.write(bytes);
                }
                File result = output;
                // Built to match what the provider's resolve accepts: this package's
                // .zimachat.images authority and the bare file name as the only path segment.
                Uri uri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(activity.getPackageName() + ".zimachat.images")
                        .appendPath(result.getName())
                        .build();
                activity.runOnUiThread(() -> {
                    try {
                        // A finishing or destroyed activity sends the flow into the failure
                        // branch, which deletes the file and reports -2.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            throw new IllegalStateException();
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/png");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // ClipData plus the read-grant flag on both the intent and the chooser
                        // give the receiving app temporary read access to the URI.
                        intent.setClipData(ClipData.newUri(
                                activity.getContentResolver(), "ZimaChat image", uri));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(
                                intent, "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc \u062a\u0635\u0648\u06cc\u0631");
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(chooser);
                        callback.onResult(3);
                    } catch (Exception ignored) {
                        result.delete();
                        callback.onResult(-2);
                    }
                });
                // Returning here hands the file and the callback over to the UI-thread task.
                // Falling through means something failed before that point, so the file is deleted
                // and -2 is reported.
                return;
            } catch (Exception ignored) {
            }
            if (output != null) {
                output.delete();
            }
            callback.onResult(-2);
        }, "ZimaChat-share-image").start();
    }
}
