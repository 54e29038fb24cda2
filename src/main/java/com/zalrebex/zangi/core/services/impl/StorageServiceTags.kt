/*
 * Holds the top-level "StorageService" log tag, and JvmName names its Java facade class
 * StorageServiceTags.
 */
@file:JvmName("StorageServiceTags")

package com.zalrebex.zangi.core.services.impl

val TAG = "StorageService"
