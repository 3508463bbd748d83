/*
 * Tells whether a view matches any of the matcher's criteria.
 */
package views

import android.view.View

fun interface ViewMatcher {
    fun matchesAny(view: View): Boolean
}
