/*
 * Stands in for the current-location entry when no location can be obtained, and reuses the
 * location choice layout. setUpView fills in the fixed label and a grey icon. render writes an
 * address line giving the reason, and a tap tries to resolve it. Both render and the click check
 * location services before permission. For example, with services on but permission missing, the
 * line shows the permission error and a tap requests permission.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.Manifest
import android.content.Intent
import android.graphics.PorterDuff
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.data.LocationManager
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.pedrogomez.renderers.Renderer
import com.pedrogomez.renderers.RendererContent
import kotlinx.android.synthetic.main.item_location_choice.view.*

class LocationErrorRenderer : Renderer<RendererContent<Void>>() {
    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View =
            inflater.inflate(R.layout.item_location_choice, parent, false)

    // The label and icon never depend on content, so they are set once when the view is created
    // rather than on every bind.
    override fun setUpView(view: View?) {
        view?.label?.let {
            it.text = context.getString(R.string.current_location)
        }
        val drawable = VectorDrawableCompat.create(context.resources, R.drawable.ic_location_current, null)

        drawable?.mutate()
        drawable?.setColorFilter(ContextCompat.getColor(context, R.color.grey_dark),
                PorterDuff.Mode.SRC_ATOP)
        view?.icon?.let { it.setImageDrawable(drawable)
        }
    }

    override fun hookListeners(view: View?) {
        view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // When services are on and permission is granted, a tap does nothing, and the line
                // shows the generic unable-to-determine text.
                when {
                    servicesDisabled() -> showLocationServicesSettings()
                    requiresPermission() -> showLocationPermission()
                }
            }
        })
    }

    override fun render(list: MutableList<Any>?) {
        rootView?.let {
            it.address?.let { textView ->
                textView.text = when {
                    servicesDisabled() ->
                        context.getString(R.string.location_services_error)
                    requiresPermission() ->
                        context.getString(R.string.location_permission_error)
                    else ->
                        context.getString(R.string.location_unable_to_determine)
                }
            }
        }
    }

    private fun servicesDisabled() = !LocationManager.isLocationEnabled(context)

    private fun requiresPermission() = !LocationManager.hasLocationPermission(context)

    // Requires the context to be an AppCompatActivity for the cast, and opens the system location
    // settings screen.
    private fun showLocationServicesSettings() {
        (context as AppCompatActivity).startActivity(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    private fun showLocationPermission() {
        // Asks for coarse and fine location together; the answer reaches the activity's
        // onRequestPermissionsResult with request code 10.
        ActivityCompat.requestPermissions((context as BaseActivity),
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                10)
    }
}
