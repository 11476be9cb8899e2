// Stand-in for the Flutter embedding's BinaryMessenger, which no registry here serves. Channels
// register their handlers here by name; the Dart side is played by whoever calls invokeMethod,
// listen and cancel (the example and tests), with plain values instead of encoded messages.
package io.flutter.plugin.common

/**
 * A plain class here; the real BinaryMessenger is an interface.
 */
class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** What Dart's `MethodChannel(name).invokeMethod(method, arguments)` delivers. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** What Dart's `EventChannel(name).receiveBroadcastStream().listen` delivers. */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, sink)
    }

    /** What cancelling that subscription delivers. */
    fun cancel(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }
}
