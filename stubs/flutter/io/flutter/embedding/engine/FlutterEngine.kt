// Stand-in for the Flutter embedding's FlutterEngine, which no registry here serves. Only its
// identity is used: webview_flutter's external API looks WebViews up by engine.
package io.flutter.embedding.engine

/**
 * No members here, unlike the real engine.
 */
class FlutterEngine
