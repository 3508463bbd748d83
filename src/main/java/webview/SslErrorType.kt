/*
 * The SSL error kinds as the channel names them, UNKNOWN included.
 */
package webview

enum class SslErrorType {
    DATE_INVALID,
    EXPIRED,
    ID_MISMATCH,
    INVALID,
    NOT_YET_VALID,
    UNTRUSTED,
    UNKNOWN
}
