// Stand-in for the Flutter embedding's FlutterPlugin, which no registry here serves: only the
// members that the plug-in class uses. The host (or the example and tests) builds the binding.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Holds only three of the real binding's fields.
     */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val flutterEngine: FlutterEngine,
    )
}
