package com.zalrebex.zangi.core.utils

/**
 * The backgrounds bucket folder under the name the database upgrade uses; FileUtils decides it.
 */
object ZangiFileUtils {

    @JvmStatic
    fun getBackgroundsBucketDestination(): String = FileUtils.getBackgroundsBucketDestination()
}
