/*
 * Helpers for two separate jobs: building IntentFilters whose actions are NotificationAction
 * values converted with toString(), and rasterizing a drawable resource into a BitmapDescriptor
 * for the AMap 2D map SDK. The drawable path loads the resource, wraps and mutates it below
 * Lollipop, draws it at its intrinsic size onto an ARGB_8888 bitmap and hands that bitmap to
 * BitmapDescriptorFactory.
 */
package app.bitmaps

import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.appcompat.content.res.AppCompatResources
import com.amap.api.maps2d.model.BitmapDescriptor
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.dordario.clickdishes.notification.NotificationAction

/**
 * Actions are added in argument order; called with no arguments, it returns a filter with no
 * actions.
 */
fun intentFilterOf(vararg type: NotificationAction): IntentFilter {
    val filter = IntentFilter()
    type.forEach { filter.addAction(it.toString()) }

    return filter
}
/**
 * Uses the same toString() form as intentFilterOf, so both can add actions to one filter.
 */
fun IntentFilter.addTypeAction(type: NotificationAction) {
    this.addAction(type.toString())
}

/**
 * A resource that yields a null drawable makes the !! throw a NullPointerException.
 */
fun AppCompatActivity.getBitmapDescriptor(@DrawableRes id: Int): BitmapDescriptor {
    var drawable = AppCompatResources.getDrawable(this, id)

    // Below API 21 the drawable is wrapped by DrawableCompat and mutated, so later changes do not
    // reach other users of the same resource.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        drawable = DrawableCompat.wrap(drawable!!).mutate()

    // The bitmap takes the drawable's intrinsic size, e.g. 48x48 px gives a 48x48 bitmap; a
    // drawable with no intrinsic size reports -1, and createBitmap throws.
    val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // A drawable's bounds start empty, so without this step draw would paint nothing.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

/**
 * Returns null when the fragment has no context; otherwise it follows the same steps as the
 * activity version.
 */
fun Fragment.getBitmapDescriptor(@DrawableRes id: Int): BitmapDescriptor? {
    val context = this.context ?: return null
    var drawable = AppCompatResources.getDrawable(context, id)

    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        drawable = DrawableCompat.wrap(drawable!!).mutate()

    val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

/**
 * The functions above reached as IntentBitmapUtils.x, the extensions taking their receiver first.
 */
object IntentBitmapUtils {
    fun intentFilterOf(vararg type: NotificationAction): IntentFilter = app.bitmaps.intentFilterOf(*type)

    fun addTypeAction(filter: IntentFilter, type: NotificationAction) = filter.addTypeAction(type)

    /**
     * Only the Fragment variant is forwarded here; activities call the extension directly.
     */
    fun getBitmapDescriptor(fragment: Fragment, @DrawableRes id: Int): BitmapDescriptor? = fragment.getBitmapDescriptor(id)
}
