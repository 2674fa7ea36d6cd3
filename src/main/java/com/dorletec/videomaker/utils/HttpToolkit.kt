/*
 * Fetches a URL with a blocking GET and returns the whole body decoded as UTF-8, disconnecting
 * even when reading throws.
 */
package com.dorletec.videomaker.utils

import java.net.HttpURLConnection
import java.net.URL

object HttpToolkit {
    fun getResult(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            return conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }
}
