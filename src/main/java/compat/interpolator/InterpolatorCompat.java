/*
 * Builds animation interpolators by passing each public factory call to a nested helper. The
 * helper always constructs a platform PathInterpolator, either from four cubic control points or
 * from a Path the caller supplies.
 */
package compat.interpolator;

import android.graphics.Path;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public final class InterpolatorCompat {

    public static Interpolator createCubicInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        return InterpolatorImpl.createCubic(controlX1, controlY1, controlX2, controlY2);
    }

    public static Interpolator createPathInterpolator(Path path) {
        return InterpolatorImpl.createFromPath(path);
    }

    static class InterpolatorImpl {

        /**
         * The cubic curve starts at (0,0) and ends at (1,1), so the four arguments are only its
         * two inner control points.
         */
        static Interpolator createCubic(float controlX1, float controlY1, float controlX2, float controlY2) {
            return new PathInterpolator(controlX1, controlY1, controlX2, controlY2);
        }

        static Interpolator createFromPath(Path path) {
            return new PathInterpolator(path);
        }
    }
}
