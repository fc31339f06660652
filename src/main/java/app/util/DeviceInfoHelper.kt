package app.util

import android.content.pm.PackageManager
import android.provider.Settings
import com.dordario.clickdishes.app.App

object DeviceInfoHelper {

    /**
     * The device's Android id, or an empty string where the system has none.
     */
    fun deviceId(): String =
        Settings.Secure.getString(App.application.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun isAppInstalled(packageName: String): Boolean = try {
        App.application.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
