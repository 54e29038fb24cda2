/*
 * Log tag shared by the file manager code in this package.
 */
package com.zalrebex.zangi.core.filemanager

val TAG = "ZFileManager"
