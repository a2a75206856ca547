/*
 * Estimates how much of the activity's content, or of the first SurfaceView inside it, is hidden
 * by the on-screen keyboard. sample queues one measurement at a time on the UI thread. That
 * measurement publishes a covered fraction and a visible flag in volatile fields, which fraction
 * and visible read from any thread. reset bumps a generation counter, so a measurement already in
 * flight throws away its result.
 */
package ir.weldevia.privatechat;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

public final class PrivateChatKeyboard {
    private volatile int generation;
    private volatile float coveredFraction;
    private volatile boolean imeVisible;
    private volatile boolean pending;

    /**
     * Depth-first search that returns the first SurfaceView in child order, or null if there is
     * none.
     */
    private static View findSurface(View view) {
        if (view instanceof SurfaceView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); ++index) {
                View found = findSurface(group.getChildAt(index));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public float fraction() {
        return coveredFraction;
    }

    public synchronized void reset() {
        ++generation;
        coveredFraction = 0f;
        imeVisible = false;
    }

    public void sample(Activity activity) {
        // The pending flag keeps at most one measurement queued; later calls are ignored until the
        // finally block clears it.
        if (pending || activity == null) {
            return;
        }
        pending = true;
        int snapshot = generation;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (snapshot != generation || activity.isFinishing()) {
                        return;
                    }
                    View decor = activity.getWindow().getDecorView();
                    View content = activity.findViewById(android.R.id.content);
                    View surface = findSurface(content);
                    if (surface != null) {
                        content = surface;
                    }
                    if (content == null || content.getHeight() <= 0) {
                        return;
                    }
                    // The bottom of the visible display frame is the default keyboard edge. On API
                    // 30 and later, when the IME is visible, the edge moves up to the window
                    // bottom minus the IME inset if that is higher.
                    Rect visible = new Rect();
                    decor.getWindowVisibleDisplayFrame(visible);
                    int bottom = visible.bottom;
                    boolean imeKnown = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowInsets insets = decor.getRootWindowInsets();
                        if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
                            imeKnown = true;
                            int imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                            if (imeBottom > 0) {
                                Rect window = activity.getWindowManager()
                                        .getCurrentWindowMetrics().getBounds();
                                bottom = Math.min(bottom, window.bottom - imeBottom);
                            }
                        }
                    }
                    int[] location = new int[2];
                    content.getLocationOnScreen(location);
                    // Covered pixels are the content's bottom on screen minus that edge; for
                    // example, top 200, height 1000 and edge 900 give 300.
                    int covered = Math.max(0, location[1] + content.getHeight() - bottom);
                    // Without a confirmed IME, small overlaps are ignored; the threshold is the
                    // larger of 80 px and a tenth of the height, so a 1000 px view needs at least
                    // 100 px.
                    if (!imeKnown && covered < Math.max(80, content.getHeight() / 10)) {
                        covered = 0;
                    }
                    // Results are written only if no reset happened during the measurement, and
                    // the fraction is clamped to at most 1.
                    synchronized (PrivateChatKeyboard.this) {
                        if (snapshot == generation) {
                            coveredFraction = Math.min(1f, covered / (float) content.getHeight());
                            imeVisible = imeKnown || covered > 0;
                        }
                    }
                } catch (RuntimeException ignored) {
                    if (snapshot == generation) {
                        coveredFraction = 0f;
                        imeVisible = false;
                    }
                } finally {
                    pending = false;
                }
            }
        });
    }

    public boolean visible() {
        return imeVisible;
    }
}
