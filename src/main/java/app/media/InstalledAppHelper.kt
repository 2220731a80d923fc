/*
 * Answers whether a package is installed and opens it: its launcher activity when it has one,
 * otherwise its store listing through a market link, and otherwise the same listing as a web page.
 */
package app.media

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Tells whether another app is installed, and opens it, or its store page when it is not.
 */
object InstalledAppHelper {

    fun isInstalled(context: Context, packageName: String): Boolean {
        return try {
            // The package manager throws NameNotFoundException for an absent package, and that is
            // read as not installed.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun openApp(context: Context, packageName: String?) {
        if (packageName == null) {
            return
        }
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent != null) {
            // NEW_TASK lets the activity start from a non-activity context such as the
            // application.
            context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        try {
            // When no installed app handles the market scheme, the web address is opened instead.
            context.startActivity(storeIntent("market://details?id=$packageName"))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(storeIntent("https://play.google.com/store/apps/details?id=$packageName"))
        }
    }

    private fun storeIntent(url: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
