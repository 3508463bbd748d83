/*
 * Holds the future that a dispatcher's apply hands back for this stage.
 */
package camera

import pending.PendingFuture

class CaptureStage(val completionFuture: PendingFuture)
