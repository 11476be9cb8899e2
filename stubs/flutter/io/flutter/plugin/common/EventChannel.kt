// Stand-in for the Flutter embedding's EventChannel, which no registry here serves: only the
// members that the plug-in class and StatusHub use.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)

        fun onCancel(arguments: Any?)
    }

    /**
     * Lacks the real sink's error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}
