/*
 * A CompletableFuture of any nullable value, used as one common future type.
 */
package pending

import java.util.concurrent.CompletableFuture

class PendingFuture : CompletableFuture<Any?>()
