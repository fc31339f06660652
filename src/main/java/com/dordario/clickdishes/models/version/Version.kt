/*
 * Parses a dotted version string into integer parts, compares versions part by part, and reads the
 * installed app's version name from the package manager.
 */
package com.dordario.clickdishes.models.version

import android.content.pm.PackageManager
import com.dordario.clickdishes.app.App

class Version(string: String) {
    /**
     * An empty string gives no parts, and any non-numeric part makes toInt throw
     * NumberFormatException.
     */
    private val values: IntArray = if (string.isEmpty()) intArrayOf()
        else string.split(".")
            .map { it.toInt() }
            .toIntArray()

    /**
     * Only the shared prefix is compared, so "1.2" and "1.2.3" compare as equal (0).
     */
    operator fun compareTo(other: Version): Int {
        val min = Math.min(values.size, other.values.size)

        for (i in 0 until min) {
            if (values[i] != other.values[i]) {
                return values[i].compareTo(other.values[i])
            }
        }

        return 0
    }

    override fun toString(): String = values.joinToString(".")

    companion object {
        private fun getVersion(): String {
            return try {
                val app = App.application
                app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                ""
            }
        }

        val currentVersion: Version get() = Version(getVersion())
    }
}
