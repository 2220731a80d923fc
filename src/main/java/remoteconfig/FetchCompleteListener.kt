/*
 * Starts the more-games image prefetch once a remote config fetch-and-activate succeeds; failed
 * fetches are ignored.
 */
package remoteconfig

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object FetchCompleteListener : OnCompleteListener<Boolean> {

    override fun onComplete(task: Task<Boolean>) {
        if (task.isSuccessful) {
            RemoteConfigHelper.onFetchComplete(RemoteConfigHelper)
        }
    }
}
