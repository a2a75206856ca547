/*
 * Checks PrivateChatKeyboard's reading of how far the window's bottom is covered. A 400 px
 * SurfaceView is placed so a chosen height of it lies below the visible display frame. sample is
 * called from a worker thread, and the main looper is then idled so the measure runs on the UI
 * thread. With 100 px covered the fraction is 0.25 and the keyboard counts as visible; 60 px
 * counts as none. reset before the idle drops the pending measure.
 */
package ir.weldevia.privatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivateChatKeyboardTest {
    private Activity activity;
    /**
     * Bottom edge of the window's visible display frame, read once in setUp and used as the
     * reference for every placement.
     */
    private int frameBottom;
    private final PrivateChatKeyboard keyboard = new PrivateChatKeyboard();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        frameBottom = frame.bottom;
    }

    /** A 400 px SurfaceView that reaches that far below the visible frame. */
    private SurfaceView surfaceReachingBelow(int covered) {
        SurfaceView surface = new SurfaceView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 400);
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(surface, params);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        int[] location = new int[2];
        surface.getLocationOnScreen(location);
        // location[1] is the surface's top with no margin, so this margin moves its bottom to
        // frameBottom + covered. For example, with covered 100 the 400 px surface ends 100 px
        // below the frame.
        params.topMargin = frameBottom + covered - 400 - location[1];
        surface.setLayoutParams(params);
        shadowOf(Looper.getMainLooper()).idle();
        return surface;
    }

    /** Samples from a worker thread, as the game does; the measure runs on the UI thread. */
    private void sampleOffThread() throws InterruptedException {
        Thread thread = new Thread(() -> keyboard.sample(activity));
        thread.start();
        // join only waits for sample to return; the measure it queues runs when a test idles the
        // main looper.
        thread.join();
    }

    @Test
    public void coveredSurfaceCountsAsKeyboard() throws InterruptedException {
        surfaceReachingBelow(100);
        sampleOffThread();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboard.visible());
        // 100 covered pixels out of a 400 px surface give 100 / 400 = 0.25.
        assertEquals(0.25f, keyboard.fraction(), 0.0001f);
    }

    @Test
    public void smallOverlapCountsAsNone() throws InterruptedException {
        surfaceReachingBelow(60);
        sampleOffThread();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.visible());
        // 60 / 400 would be 0.15, but such a small overlap is expected to read as no keyboard at
        // all.
        assertEquals(0f, keyboard.fraction(), 0f);
    }

    @Test
    public void resetDropsAMeasureInFlight() throws InterruptedException {
        surfaceReachingBelow(100);
        sampleOffThread();
        // reset comes after sampling but before the looper runs, so the queued measure must leave
        // the state at zero.
        keyboard.reset();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.visible());
        assertEquals(0f, keyboard.fraction(), 0f);
    }
}
