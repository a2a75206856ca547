/*
 * Tests ZimaChatMedia's share, cleanup and save with a seven-byte PNG-like payload, reading
 * results through a status callback. share must write a UUID-named file under cache/zimachat-share
 * and offer it through a chooser. Its content URI must serve a fixed display name, the byte size
 * and the bytes, read-only, and refuse lookalike URIs. cleanup must delete only UUID-named files
 * older than a day. save goes through MediaStoreStandIn into Pictures/ZimaChat, and reports -2
 * when the provider's insert returns null.
 */
package ir.weldevia.zimachat.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Wait.until;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class ZimaChatMediaTest {
    /**
     * Starts like a PNG signature and adds three filler bytes; its length, 7, is the SIZE the
     * provider must report.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private Activity activity;
    /**
     * Integer.MIN_VALUE marks "no status yet"; the callbacks write into it through status::set
     * from whichever thread they run on.
     */
    private final AtomicInteger status = new AtomicInteger(Integer.MIN_VALUE);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private int awaitStatus() {
        until(() -> status.get() != Integer.MIN_VALUE);
        return status.get();
    }

    @Test
    public void sharedImageIsServedReadOnly() throws Exception {
        ZimaChatMedia.share(activity, PNG, "picture.png", status::set);
        // awaitStatus blocks until the callback fires; share is expected to report 3 once the
        // chooser is started.
        assertEquals(3, awaitStatus());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dravomex.androidsoundfx.zimachat.images", uri.getAuthority());
        // 36 characters of lowercase hex and hyphens is the UUID text form, followed by the .png
        // extension.
        assertTrue(uri.getPath().matches("/[a-f0-9\\-]{36}\\.png"));
        assertTrue(new File(new File(activity.getCacheDir(), "zimachat-share"), uri.getLastPathSegment()).isFile());

        ContentResolver resolver = activity.getContentResolver();
        assertEquals("image/png", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name is fixed and does not echo the caller's picture.png.
            assertEquals("ZimaChat-image.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(PNG.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
        // Opening for writing must fail even for the valid URI.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
        String base = "content://" + uri.getAuthority() + "/";
        // Three lookalikes: the caller's file name, the real name under an extra directory, and
        // the real URI with a query. Each must fail to open and return a null cursor.
        for (String bad : new String[] {base + "picture.png", base + "x/" + uri.getLastPathSegment(), uri + "?x=1"}) {
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse(bad), "r"));
            assertNull(resolver.query(Uri.parse(bad), null, null, null, null));
        }
    }

    @Test
    public void cleanupRemovesOnlyDayOldShares() throws Exception {
        File directory = new File(activity.getCacheDir(), "zimachat-share");
        directory.mkdirs();
        // Both names have the UUID shape, while notes.txt does not; only the old UUID-shaped file
        // may go.
        File old = new File(directory, "0123abcd-0000-0000-0000-000000000000.png");
        File fresh = new File(directory, "0123abcd-0000-0000-0000-000000000001.png");
        File other = new File(directory, "notes.txt");
        for (File file : new File[] {old, fresh, other}) {
            Files.write(file.toPath(), PNG);
        }
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, well past the one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
        old.setLastModified(twoDaysAgo);
        other.setLastModified(twoDaysAgo);
        // cleanup works asynchronously, hence the wait for the old file to vanish.
        ZimaChatMedia.cleanup(activity);
        until(() -> !old.exists());
        assertTrue(fresh.exists());
        assertTrue(other.exists());
    }

    @Test
    public void savedImageIsPublishedInPictures() throws Exception {
        // Registers MediaStoreStandIn under the MediaStore authority; its rows map records each
        // inserted row's values.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ZimaChatMedia.save(activity, PNG, "picture.png", status::set);
        assertEquals(1, awaitStatus());
        assertEquals(1, media.rows.size());
        long id = media.rows.keySet().iterator().next();
        ContentValues row = media.rows.get(id);
        assertEquals("Pictures/ZimaChat", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("picture.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // IS_PENDING must end at 0 once the bytes are written, making the image visible.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(PNG, Files.readAllBytes(media.file(id).toPath()));
    }

    /** A media provider that can't create rows. */
    public static final class FullMediaStore extends MediaStoreStandIn {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void failedInsertReportsFailure() {
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
        ZimaChatMedia.save(activity, PNG, "picture.png", status::set);
        // A null insert result must surface as status -2 rather than an exception.
        assertEquals(-2, awaitStatus());
    }
}
