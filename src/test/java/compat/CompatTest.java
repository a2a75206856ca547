/*
 * Checks small compatibility helpers under Robolectric. It covers cubic and path interpolators
 * pinned at both ends, application info lookup for present and absent packages, and attaching a
 * suppressed exception. It also reads an app's version code, including a variant that answers -1
 * for an absent package.
 */
package compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.view.animation.Interpolator;

import compat.exceptions.ThrowableCompat;
import compat.interpolator.InterpolatorCompat;
import content.pkginfo.ApplicationInfoLookup;
import ir.melderel.billingclient.utils.ExtensionsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompatTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void interpolatorsRunFromZeroToOne() {
        Interpolator cubic = InterpolatorCompat.createCubicInterpolator(0.4f, 0f, 0.2f, 1f);
        // Only the endpoints are pinned, each within 0.001.
        assertEquals(0f, cubic.getInterpolation(0f), 0.001f);
        assertEquals(1f, cubic.getInterpolation(1f), 0.001f);
        // A path with no moveTo starts at the origin, so this polyline runs (0,0) to (0.5,0.8) to
        // (1,1), the ends a path interpolator requires.
        Path path = new Path();
        path.lineTo(0.5f, 0.8f);
        path.lineTo(1f, 1f);
        Interpolator fromPath = InterpolatorCompat.createPathInterpolator(path);
        assertEquals(0f, fromPath.getInterpolation(0f), 0.001f);
        assertEquals(1f, fromPath.getInterpolation(1f), 0.001f);
    }

    @Test
    public void applicationInfoOfKnownAndUnknownPackages() throws Exception {
        ApplicationInfoLookup lookup = new ApplicationInfoLookup(context);
        // The app's own package resolves to itself, while an unknown name throws
        // NameNotFoundException.
        assertEquals(context.getPackageName(), lookup.getApplicationInfo(context.getPackageName(), 0).packageName);
        assertThrows(PackageManager.NameNotFoundException.class, () -> lookup.getApplicationInfo("no.such.app", 0));
    }

    @Test
    public void suppressedExceptionIsAttached() {
        Exception cause = new Exception("cause");
        Exception suppressed = new Exception("suppressed");
        new ThrowableCompat().addSuppressed(cause, suppressed);
        assertArrayEquals(new Throwable[] {suppressed}, cause.getSuppressed());
    }

    @Test
    public void appVersionCode() throws Exception {
        // The version is set on the shadow package manager's stored info, so the lookup below
        // reads 42 back.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .setLongVersionCode(42);
        assertEquals(42, ExtensionsKt.getAppVersionCode(context, context.getPackageName()));
        // The safe variant answers -1 for a package that isn't installed.
        assertEquals(-1, ExtensionsKt.getAppVersionCodeSafe(context, "no.such.app"));
    }
}
