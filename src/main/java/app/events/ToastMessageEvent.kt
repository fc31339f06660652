/*
 * Holds toast text; the Int constructor resolves a string resource through the application.
 */
package app.events

import com.dordario.clickdishes.app.App

class ToastMessageEvent(val message: String) {

    constructor(messageRes: Int) : this(App.application.getString(messageRes))
}
