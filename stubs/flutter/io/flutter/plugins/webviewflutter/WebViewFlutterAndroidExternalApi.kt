// Stand-in for webview_flutter's WebViewFlutterAndroidExternalApi, which no registry here serves.
// The real plug-in knows the WebViews that Dart created on each engine; here whoever plays that
// part (the example and tests) registers them.
package io.flutter.plugins.webviewflutter

import android.webkit.WebView
import io.flutter.embedding.engine.FlutterEngine
import java.util.WeakHashMap

object WebViewFlutterAndroidExternalApi {
    private val webViews = WeakHashMap<FlutterEngine, MutableMap<Long, WebView>>()

    /** What webview_flutter records when Dart creates a WebView with [identifier]. */
    @Synchronized
    fun register(engine: FlutterEngine, identifier: Long, webView: WebView) {
        webViews.getOrPut(engine) { HashMap() }[identifier] = webView
    }

    @JvmStatic
    @Synchronized
    fun getWebView(engine: FlutterEngine, identifier: Long): WebView? = webViews[engine]?.get(identifier)
}
