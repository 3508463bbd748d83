package webview

/** An error carried back over a channel as code, message and details. */
class ChannelError(val code: String, override val message: String?, val details: Any?) : Throwable()
