/*
 * Downloads each more-games image whose URL is not yet stored under "images", using the URL as
 * both source and stored name.
 */
package remoteconfig

import app.media.ErrorLogger
import app.media.NetworkCommon
import app.media.StorageUtils

internal object ImagePrefetcher : Runnable {
    override fun run() {
        try {
            val moreGames = RemoteConfigHelper.getMoreGames()
            if(moreGames != null && moreGames.isNotEmpty()) {
                for (moreGameHolder in moreGames.values) {
                    if (moreGameHolder.url != null && !StorageUtils.fileExists(moreGameHolder.url!!, "images")) {
                        NetworkCommon.loadImage(moreGameHolder.url!!, moreGameHolder.url!!, "images")
                    }
                }
            }
        } catch (ex: Exception) {
            // One failure stops the remaining downloads; it is logged under RemoteConfigHelper's
            // name.
            ErrorLogger.log(RemoteConfigHelper::class.java.simpleName, ex)
        }
    }
}
