// Stand-in for the camera library's ImageReaderProxy, which no registry here serves: only the
// members this project calls. The camera pipeline that hands in a reader is not part of this repo.
package androidx.camera.core.impl

interface ImageReaderProxy {
    /**
     * Declared as AutoCloseable? here, whereas the library's method returns an ImageProxy.
     */
    fun acquireLatestImage(): AutoCloseable?

    fun interface OnImageAvailableListener {
        fun onImageAvailable(reader: ImageReaderProxy)
    }
}
