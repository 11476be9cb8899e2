/*
 * Registers a WebView download listener that turns each download whose URL starts with http into a
 * system DownloadManager request. The file is saved in the public Downloads directory with the
 * page's cookie and user agent, and a toast tells the user whether it was queued.
 */
package com.belleren.roam.channel

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast

/** Hands a WebView-initiated download off to the system download manager. */
internal object WebDownloads {
    fun attach(context: Context, webView: WebView) {
        // Only the application context is captured, so the listener does not keep the passed-in
        // context alive.
        val appContext = context.applicationContext
        webView.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimetype, _ ->
            // Only http(s) URLs are handed to DownloadManager, with their session cookie forwarded.
            if (!downloadUrl.startsWith("http")) return@setDownloadListener
            try {
                // The name comes from Content-Disposition or the URL, with mimetype guiding the
                // extension, and is reused as both notification title and saved file name.
                val filename = URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype)
                val request =
                    DownloadManager.Request(Uri.parse(downloadUrl))
                        .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(downloadUrl) ?: "")
                        .addRequestHeader("User-Agent", userAgent)
                        .setMimeType(mimetype)
                        .setTitle(filename)
                        .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                        )
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                appContext.getSystemService(DownloadManager::class.java)?.enqueue(request)
                Toast.makeText(appContext, "Downloading $filename", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Failures such as a malformed URL or an unusable destination are logged and
                // toasted instead of escaping the listener.
                Log.w("RoamDownloads", "download failed", e)
                Toast.makeText(appContext, "Could not download this file", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
