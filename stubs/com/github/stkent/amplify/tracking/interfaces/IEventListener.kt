// Stand-in for the feedback prompt library (com.github.stkent.amplify), which no registry serves:
// hears each event of a prompt.
package com.github.stkent.amplify.tracking.interfaces

fun interface IEventListener {
    fun notifyEventTriggered(event: IEvent)
}
