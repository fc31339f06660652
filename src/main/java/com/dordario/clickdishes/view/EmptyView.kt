/*
 * Shows a placeholder state inside a FrameLayout: a fixed layout with an image, a title, a
 * message, a primary button inside a card and a secondary text action. The view is filled first
 * from XML attributes and later by the show* calls. Each show* method passes resources and a click
 * lambda to one of two private setView overloads. These make the view visible, set the image and
 * texts, then hand off to setAction and setSecondaryAction. Those two show a control only when
 * both its text and its callback are non-null, and otherwise hide it. None of the show* methods
 * passes a secondary action, so each of them hides it.
 */
package com.dordario.clickdishes.view

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.clickdishescn.clickdishes.R

/**
 * Used to inflate a no load state view (i.e. no items to load, item failed to load, etc.).
 * Additional actions can be appended if clicking actions arise.
 */
class EmptyView : FrameLayout {

    /**
     * The layout must be inflated into this view before applyAttributes runs, because every
     * attribute step finds its child views by id.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.view_empty, this)
        applyAttributes(context, attrs)
    }

    /**
     * A null context returns before anything is set. The image falls back to ic_donut when
     * emptyImage is absent, and the title and message keep the layout's own text when unset. Each
     * action is hidden unless its attribute is present. An action shown from XML only gets its
     * text here; a click handler must come later through setAction.
     */
    private fun applyAttributes(context: Context?, attrs: AttributeSet?) {
        if (context == null) return
        context.theme.obtainStyledAttributes(attrs, R.styleable.EmptyView, 0, 0).apply {
            try {
                findViewById<AppCompatImageView>(R.id.empty_image)
                    .setImageResource(getResourceId(R.styleable.EmptyView_emptyImage, R.drawable.ic_donut))
                if (hasValue(R.styleable.EmptyView_emptyTitle)) {
                    findViewById<AppCompatTextView>(R.id.empty_title)
                            .text = getString(R.styleable.EmptyView_emptyTitle)
                }
                if (hasValue(R.styleable.EmptyView_emptyMessage)) {
                    findViewById<AppCompatTextView>(R.id.empty_message)
                            .text = getString(R.styleable.EmptyView_emptyMessage)
                }
                if (hasValue(R.styleable.EmptyView_emptyAction)) {
                    findViewById<CardView>(R.id.empty_action_container).visibility = View.VISIBLE
                    findViewById<Button>(R.id.empty_action).text = getText(R.styleable.EmptyView_emptyAction)
                } else {
                    findViewById<CardView>(R.id.empty_action_container).visibility = View.GONE
                }
                if (hasValue(R.styleable.EmptyView_emptySecondaryAction)) {
                    findViewById<AppCompatTextView>(R.id.empty_secondary_action).visibility = View.VISIBLE
                    findViewById<AppCompatTextView>(R.id.empty_secondary_action).text = getText(R.styleable.EmptyView_emptySecondaryAction)
                } else {
                    findViewById<AppCompatTextView>(R.id.empty_secondary_action).visibility = View.GONE
                }
            } finally {
                // The finally block returns the TypedArray even when a child lookup or resource
                // read throws.
                recycle()
            }
        }
    }

    /**
     * This overload takes ready-made strings, so formatted text such as the no-results title can
     * be passed. Leaving the action arguments at their defaults hides both actions.
     */
    private fun setView(@DrawableRes image: Int,
                        title: String,
                        message: String,
                        @StringRes actionText: Int? = null,
                        onAction: (() -> Unit)? = null,
                        @StringRes secondaryText: Int? = null,
                        onSecondaryAction: (() -> Unit)? = null) {
        visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.empty_image).setImageResource(image)
        findViewById<AppCompatTextView>(R.id.empty_title).text = title
        findViewById<AppCompatTextView>(R.id.empty_message).text = message
        setAction(actionText, onAction)
        setSecondaryAction(secondaryText, onSecondaryAction)
    }

    /**
     * Both arguments must be non-null to show the card; otherwise it is hidden. Each call replaces
     * the previous click listener rather than adding another. Being public, it lets callers attach
     * a primary action after a show* call.
     */
    fun setAction(@StringRes action: Int?, onAction: (() -> Unit)?) {
        if (action != null && onAction != null) {
            findViewById<CardView>(R.id.empty_action_container)
                .visibility = View.VISIBLE
            findViewById<Button>(R.id.empty_action)
                .setText(action)
            findViewById<Button>(R.id.empty_action)
                .setOnClickListener { onAction() }
        } else {
            findViewById<CardView>(R.id.empty_action_container)
                .visibility = View.GONE
        }
    }

    /**
     * This overload takes resource ids and is used by the fixed error screens below.
     */
    private fun setView(@DrawableRes image: Int,
                        @StringRes title: Int,
                        @StringRes message: Int,
                        @StringRes actionText: Int? = null,
                        onAction: (() -> Unit)? = null,
                        @StringRes secondaryText: Int? = null,
                        onSecondaryAction: (() -> Unit)? = null) {
        visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.empty_image).setImageResource(image)
        findViewById<AppCompatTextView>(R.id.empty_title).setText(title)
        findViewById<AppCompatTextView>(R.id.empty_message).setText(message)
        setAction(actionText, onAction)
        setSecondaryAction(secondaryText, onSecondaryAction)
    }

    fun showNoResultsView(query: String) {
        // The query is inserted into the title format string, so a query of "pizza" appears inside
        // the shown title.
        val title = context.getString(R.string.error_no_results_title, query)
        val message = context.getString(R.string.error_no_results_message)
        // Only the image, title and message are passed, so the defaults hide both the primary and
        // secondary actions.
        setView(R.drawable.ic_donut, title, message)
    }

    /**
     * Passing nulls hides the secondary action.
     */
    fun clearSecondaryAction() {
        setSecondaryAction(null, null)
    }

    /**
     * Shows a location permission denied error
     */
    fun showLocationPermissionView(requestCode: Int) {
        // The click handler casts context to BaseActivity, so this view must be created with that
        // activity as its context. The requestCode is handed to the permission request so the
        // activity can match the result it receives back.
        setView(R.drawable.ic_no_location,
                R.string.error_no_location_title,
                R.string.error_no_location_message,
                R.string.enable_location,
                { ActivityCompat.requestPermissions(context as BaseActivity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), requestCode) })
    }

    /**
     * Shows a device location disabled error
     */
    fun showNoLocationView() {
        // The button opens the system location settings screen through the standard settings
        // intent action.
        setView(R.drawable.ic_no_location,
                R.string.error_no_location_title,
                R.string.error_no_location_message,
                R.string.location_settings,
                { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) })
    }

    /**
     * Shows an internet disabled error
     */
    fun showNoInternetView(onRefresh: () -> Unit) {
        // The caller's onRefresh runs on every button click, and the view stays visible until the
        // caller changes or hides it.
        setView(R.drawable.ic_no_connection,
                R.string.error_no_connection_title,
                R.string.error_no_connection_message,
                R.string.refresh,
                { onRefresh() })
    }

    /**
     * Shows a refresh view
     */
    fun showRefreshView(onRefresh: () -> Unit) {
        // This uses the restaurant-specific title and message with the generic donut image.
        setView(R.drawable.ic_donut,
                R.string.error_no_restaurants_title,
                R.string.error_no_restaurants_message,
                R.string.refresh,
                { onRefresh() })
    }

    /**
     * This works like setAction but for the secondary text link: the link is shown only when both
     * text and callback are non-null, and each call replaces the earlier listener.
     */
    private fun setSecondaryAction(@StringRes actionText: Int?, onSecondaryAction: (() -> Unit)?) {
        if (actionText != null && onSecondaryAction != null) {
            findViewById<AppCompatTextView>(R.id.empty_secondary_action).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.empty_secondary_action).setText(actionText)
            findViewById<AppCompatTextView>(R.id.empty_secondary_action).setOnClickListener {
                onSecondaryAction()
            }
        } else {
            findViewById<AppCompatTextView>(R.id.empty_secondary_action).visibility = View.GONE
        }
    }
}
