/*
 * Holds a Context and answers application-info queries by delegating to that context's
 * PackageManager.
 */
package content.pkginfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

public class ApplicationInfoLookup {
    protected final Context context;

    public ApplicationInfoLookup(Context context) {
        this.context = context;
    }

    @ResultIgnorabilityUnspecified
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        // When no package with that name is installed, NameNotFoundException passes straight
        // through to the caller.
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }
}
