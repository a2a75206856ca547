/*
 * Helper extensions that read an installed package's version code across Android API levels and
 * map an IAB instance to the Scenario value used in reports. getAppVersionCodeSafe calls
 * getAppVersionCode and turns any failure into NO_APP_VERSION_CODE.
 */
package ir.melderel.billingclient.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.util.BroadcastIAB
import ir.melderel.billingclient.util.IAB
import ir.melderel.billingclient.util.ServiceIAB
import ir.melderel.billingclient.util.WebIAB

/**
 * Sentinel that the safe lookups return when the package lookup throws for any reason.
 */
internal const val NO_APP_VERSION_CODE = -1

@Throws(PackageManager.NameNotFoundException::class)
public fun Context.getAppVersionCode(packageName: String): Int {
    val version = Build.VERSION.SDK_INT
    // API 33 and up needs the PackageInfoFlags overload. API 24 and up passes
    // MATCH_DISABLED_COMPONENTS so disabled components are included. Older levels pass no flags.
    val packageInfo = when {
        // Android 13
        version >= Build.VERSION_CODES.TIRAMISU -> getPackageManager().getPackageInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS.toLong()),
        )

        // Android 7
        version >= Build.VERSION_CODES.N -> getPackageManager().getPackageInfo(
            packageName,
            PackageManager.MATCH_DISABLED_COMPONENTS,
        )

        // older Androids
        else -> getPackageManager().getPackageInfo(
            packageName,
            0,
        )
    }

    // Android 9
    if (version >= Build.VERSION_CODES.P) {
        // longVersionCode is available from API 28. toInt keeps only its low 32 bits, which equal
        // versionCode when the major part is zero.
        return packageInfo.longVersionCode.toInt()
    } else {
        return packageInfo.versionCode
    }
}

internal fun Context.getAppVersionCodeSafe(): Int {
    return getAppVersionCodeSafe(packageName)
}

internal fun Context.getAppVersionCodeSafe(packageName: String): Int {
    try {
        return getAppVersionCode(packageName)
    } catch (e: Throwable) {
        return NO_APP_VERSION_CODE
    }
}

/**
 * Only the three listed types map to specific scenarios. A null receiver or any other
 * implementation gives UNKNOWN.
 */
internal fun IAB?.getScenario(): Scenario {
    return when (this) {
        is ServiceIAB -> Scenario.IPC

        is BroadcastIAB -> Scenario.RECEIVER

        is WebIAB -> Scenario.WEB

        else -> Scenario.UNKNOWN
    }
}
