/*
 * A cached GIF record holding an id, a time, a size and file paths, built from values or from a
 * cursor row. The companion builds each GIF's file and thumbnail paths and checks whether those
 * files exist.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor

import com.zalrebex.zangi.core.services.impl.StoragePaths

import java.io.File
import java.io.IOException
import java.io.Serializable

    class Giphy : Serializable {
        var id: String? = null
        var time: Long = 0
        var path: String? = null
        var thumbPath: String? = null
        var width: Int = 0
        var height: Int = 0

        constructor(id: String?, time: Long, width: Int, height: Int, path: String?, thumbPath: String?) {
            this.id = id
            this.time = time
            this.width = width
            this.height = height
            this.path = path
            this.thumbPath = thumbPath
        }

        /**
         * All six gif_ columns are read without checking their indexes.
         */
        constructor(cursor: Cursor) {
            val gifIdX = cursor.getColumnIndex("gif_id")
            val gifTimeX = cursor.getColumnIndex("gif_time")
            val gifWidthX = cursor.getColumnIndex("gif_width")
            val gifHeightX = cursor.getColumnIndex("gif_height")
            val gifPathX = cursor.getColumnIndex("gif_path")
            val gifThumbPathX = cursor.getColumnIndex("gif_thumb_path")
            id = cursor.getString(gifIdX)
            time = cursor.getLong(gifTimeX)
            width = cursor.getInt(gifWidthX)
            height = cursor.getInt(gifHeightX)
            path = cursor.getString(gifPathX)
            thumbPath = cursor.getString(gifThumbPathX)
        }

        override fun toString(): String {
            return "GifModel{" +
                    "id='" + id + '\''.toString() +
                    ", time=" + time +
                    ", path=" + path +
                    ", thumbPath=" + thumbPath +
                    ", width=" + width +
                    ", height=" + height +
                    '}'.toString()
        }

        companion object {
            /**
             * Creates the GIF directory when it is missing and returns its absolute path. An
             * IOException is only printed, so the path is returned even if creation failed.
             */
            private fun getGifDirectory(): String {
                val f = File(StoragePaths.FileStorageHelper.getGifsDir())
                if (!f.exists()) {
                    try {
                        f.mkdirs()
                        f.createNewFile()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
                return f.absolutePath
            }

            /**
             * The id "abc" gives the GIF directory plus "/abc.gif". Each call goes through
             * getGifDirectory, so it may create the directory.
             */
            fun gifPath(gifId: String): String {
                return getGifDirectory() + "/" + gifId + ".gif"
            }

            /**
             * The id and ".jpg" are appended to the thumbnails directory string with no separator
             * added.
             */
            fun gifThumbPath(id: String): String {
                return StoragePaths.FileStorageHelper.getThumbnailsDir() + id + ".jpg"
            }

            /**
             * Builds the path with gifPath, so a check can create the GIF directory as a side
             * effect.
             */
            fun isGifExist(gifId: String): Boolean {
                val f = File(gifPath(gifId))
                return if (f.exists()) {
                    true
                } else {
                    false
                }
            }

            fun isGifThumbExist(gifId: String): Boolean {
                val f = File(gifThumbPath(gifId))
                return if (f.exists()) {
                    true
                } else {
                    false
                }
            }
        }
    }
