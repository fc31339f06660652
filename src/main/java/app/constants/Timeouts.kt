/*
 * Holds seconds as the TimeUnit that timeout values are expressed in.
 */
package app.constants

import java.util.concurrent.TimeUnit

object Timeouts {
    val timeUnit = TimeUnit.SECONDS
}
