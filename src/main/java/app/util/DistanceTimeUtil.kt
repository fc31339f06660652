package app.util

class DistanceTimeUtil {
    companion object {
        /**
         * Linear estimate: an input of 100 gives 7.8.
         */
        fun estimateDistance(time: Int): Double =
            time.toDouble() * 0.078

        /**
         * A walk of the given minutes in seconds, the unit the restaurant search takes.
         */
        fun minutesToSeconds(minutes: Int): Int = minutes * 60
    }
}
