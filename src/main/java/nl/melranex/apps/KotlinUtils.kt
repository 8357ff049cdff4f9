/*
 * Deletes the app's cache directory with all its contents and prints whether that worked.
 */
package nl.melranex.apps

import android.content.Context

class KotlinUtils {
    companion object {
        fun clearCache(context: Context)  {
            val cacheDir = context.cacheDir
            // Removes the cache directory itself too; false can still mean some files were
            // deleted.
            val success = cacheDir.deleteRecursively()
            println("Tried to clear cache recursively, success? $success")
        }
    }
}
