/*
 * Keeps the signed-in customer's incoming order invitations and the host order updates for their
 * guest orders, and shows them to the UI one at a time. checkForNewInvitations fetches the list
 * and sorts it by status. "pending" entries go to invitationQueue, with one per host kept and the
 * rest rejected on the server. "changed" entries go to guestInvitations, keyed by guest order.
 * processNextInvitation then shows the next queued invitation through currentInvitation, or, once
 * the queue is empty, a guest update through currentHostOrderUpdate. Each accept or reject method
 * sends its response to the server and then calls processNextInvitation, which is how the prompts
 * move forward.
 */
package app.data

import android.util.Log
import android.util.SparseArray
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.util.ThreadBus
import com.dordario.clickdishes.models.friends.InvitedFriend
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.status.Invitation
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.InviteFriendsRequest
import com.dordario.clickdishes.network.request.InviteResponseRequest
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.notification.NotificationDispatcher

object InvitationManager {
    private val networkService: NetworkService by lazy { NetworkService.instance }

    /**
     * Guards checkForNewInvitations so that only one fetch runs at a time; it goes back to IDLE on
     * both success and failure of the fetch.
     */
    private var state = ProcessState.IDLE

    /**
     * Pending invitations waiting to be shown, at most one per hostId after mergeHostInvitations;
     * processNextInvitation takes them from the end.
     */
    private val invitationQueue = mutableListOf<Invitation>()
    /**
     * Newest "changed" invitation per guestOrderId; SparseArray keeps its keys in ascending order,
     * which processGuestInvitation relies on.
     */
    private val guestInvitations = SparseArray<Invitation>()

    /**
     * The invitation now offered to the user; it is set to null when the user answers it or a
     * guest update is shown instead.
     */
    private val currentInvitation = MutableLiveData<Invitation>()
    private val currentHostOrderUpdate = MutableLiveData<Invitation>()

    enum class ProcessState {
        IDLE,
        PROCESSING
    }

    fun subscribeCurrentInvitation(lifecycleOwner: LifecycleOwner, observer: Observer<Invitation?>) {
        currentInvitation.observe(lifecycleOwner, observer)
    }

    fun subscribeCurrentHostOrderUpdate(lifecycleOwner: LifecycleOwner, observer: Observer<Invitation?>) {
        currentHostOrderUpdate.observe(lifecycleOwner, observer)
    }

    /**
     * Only currentInvitation observers are detached here; observers of currentHostOrderUpdate are
     * not touched.
     */
    fun unsubscribe(lifecycleOwner: LifecycleOwner) {
        currentInvitation.removeObservers(lifecycleOwner)
    }

    /**
     * Skipped for logged-out users and guests; the customer is read before posting, so the request
     * uses the id from call time.
     */
    fun checkForNewInvitations() {
        if (!AppSession.Instance.isLoggedIn() || AppSession.Instance.isGuest())
            return

        val customer = AppSession.Instance.getCustomer()

        ThreadBus.post {
            // Drops this call while an earlier fetch is still in flight instead of queuing a
            // second one.
            if (state == ProcessState.PROCESSING) {
                return@post
            }

            setState(ProcessState.PROCESSING)

            getListOfInvites(customer.id)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(ThreadBus.requireLooper(2)))
            .subscribe(object : NetworkObserver<Array<Invitation>>(false, null, null, false) {
                override fun onSuccess(response: Array<Invitation>) {
                    Log.i("InvitationManager", "checkForNewInvitations onSuccess size:${response.size}")
                    setState(ProcessState.IDLE)
                    // Login is checked again because the user may have logged out or become a
                    // guest while the request was running.
                    if (!AppSession.Instance.isLoggedIn() || AppSession.Instance.isGuest()) {
                        Log.w("InvitationManager", "checkForNewInvitations onSuccess but logged out")
                        return
                    }

                    // This local list hides the guestInvitations field; storeGuestInvitations
                    // writes to the field through this.
                    val hostInvitations = mutableListOf<Invitation>()
                    val guestInvitations = mutableListOf<Invitation>()
                    for (invitation in response) {
                        // Entries with any other status are dropped and are neither queued nor
                        // rejected.
                        if (invitation.inviteStatus == "changed") {
                            guestInvitations.add(invitation)
                        } else if (invitation.inviteStatus == "pending") {
                            hostInvitations.add(invitation)
                        }
                    }

                    // Merging comes first, so duplicate pending invitations are rejected before
                    // processNextInvitation picks one to show.
                    mergeHostInvitations(hostInvitations.toTypedArray())
                    storeGuestInvitations(guestInvitations.toTypedArray())

                    processNextInvitation()
                }

                // Only the state is reset; the queues stay as they were, and nothing is shown
                // until the next call.
                override fun onFailure(code: Int) {
                    Log.w("InvitationManager", "checkForNewInvitations onFailure code[$code]")
                    setState(ProcessState.IDLE)
                }
            })
        }
    }

    private fun storeGuestInvitations(guestInvitations: Array<Invitation>) {
        for (invitation in guestInvitations) {
            val existing = this.guestInvitations.get(invitation.guestOrderId)
            if (existing != null) {
                // Keeps the higher id for each guest order, e.g. a stored id 4 is replaced by id 9
                // for the same guestOrderId, while an incoming id 2 is ignored.
                if (invitation.id > existing.id) {
                    this.guestInvitations.put(invitation.guestOrderId, invitation)
                }
            } else {
                this.guestInvitations.put(invitation.guestOrderId, invitation)
            }
        }
    }

    private fun setState(newState: ProcessState) {
        state = newState
    }

    /**
     * Shared fetch chain: a 10-unit timeout in Timeouts.timeUnit, the request on the io scheduler,
     * and results delivered on a ThreadBus looper.
     */
    private fun getListOfInvites(customerId: Int) =
            networkService.getListOfInvites(customerId)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(ThreadBus.requireLooper(2)))

    /**
     * Clears the local order if it belongs to this invitation, hides the prompt, sends "rejected"
     * with callbacks on the main thread, then moves on to the next invitation.
     */
    fun rejectInvitation(invitation: Invitation, observer: NetworkObserver<OrderModel>? = null) {
        AnalyticsTracker.trackSwitch(false)
        NotificationDispatcher.cancelInvitationNotification(invitation.orderId)

        val order = OrderManager.order
        if (order != null && order.id == invitation.orderId) {
            OrderManager.clearOrder()
        }

        if (invitation == currentInvitation.value) {
            currentInvitation.postValue(null)
        }

        // Falls back to an empty NetworkObserver so the request is still subscribed when the
        // caller passes no observer.
        val networkObserver = observer ?: object : NetworkObserver<OrderModel>(false) {}

        networkService.respondToInvite(AppSession.Instance.getCustomer().id,
                invitation.id,
                InviteResponseRequest("rejected"))
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(networkObserver)

        // Posted so the queue is read through ThreadBus, like the other queue changes.
        ThreadBus.post { processNextInvitation() }
    }

    /**
     * Keeps only the newest pending invitation per host and rejects the others,
     * including queued invitations that are no longer kept.
     */
    private fun mergeHostInvitations(invitations: Array<Invitation>) {
        // filteredInvitations ends with one invitation per hostId, validInviteIds holds their ids,
        // and duplicateInvitations collects everything to reject.
        val filteredInvitations = mutableListOf<Invitation>()
        val duplicateInvitations = mutableListOf<Invitation>()
        val validInviteIds = HashSet<Int>()

        for (invitation in invitations) {
            var added = false
            for (filtered in filteredInvitations) {
                if (invitation.hostId == filtered.hostId) {
                    // Replace existing with newer
                    if (invitation.id > filtered.id) {
                        filteredInvitations.add(invitation)
                        filteredInvitations.remove(filtered)

                        validInviteIds.add(invitation.id)
                        validInviteIds.remove(filtered.id)

                        duplicateInvitations.add(filtered)
                    } else {
                        // Reject the new one as duplicate
                        duplicateInvitations.add(invitation)
                    }

                    added = true
                    // Ends the inner loop at once, since filteredInvitations was just changed and
                    // continuing to iterate it would throw ConcurrentModificationException.
                    break
                }
            }

            if (!added) {
                filteredInvitations.add(invitation)
                validInviteIds.add(invitation.id)
            }
        }

        // Remove older from queue
        for (oldInvite in invitationQueue) {
            // A queued invitation stays only if its id came back in this fetch; queued ones
            // missing from the response are rejected as well.
            if (!validInviteIds.contains(oldInvite.id)) {
                duplicateInvitations.add(oldInvite)
            }
        }

        // The queue is rebuilt in the order of filteredInvitations, and processNextInvitation
        // later shows the last one first.
        invitationQueue.clear()
        invitationQueue.addAll(filteredInvitations)

        for (invite in duplicateInvitations) {
            doRejectInvitation(invite.id)
        }
    }

    /**
     * Sends a "rejected" response for bookkeeping only; its result is received but not used.
     */
    private fun doRejectInvitation(invitationId: Int) {
        networkService.respondToInvite(AppSession.Instance.getCustomer().id,
                invitationId,
                InviteResponseRequest("rejected"))
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(ThreadBus.requireLooper(2)))
                .subscribe(object : NetworkObserver<OrderModel>(false) {})
    }

    /**
     * Creates its own OrderService for this call instead of using networkService, and delivers the
     * result on the main thread.
     */
    fun cancelInvitation(invitedFriend: InvitedFriend, inviteFriendsRequest: InviteFriendsRequest, observer: NetworkObserver<Unit?>? = null) {
        val networkObserver = observer ?: object : NetworkObserver<Unit?>(false) {}
        val customerId = AppSession.Instance.getCustomer().id

        val orderService = OrderService.Factory.create()
        orderService.cancelInvite(customerId, invitedFriend.orderId, inviteFriendsRequest)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(networkObserver)
    }

    /**
     * Reject all invitations and accept this one
     * @param invitation invitation object
     */
    fun acceptInvitation(invitation: Invitation, observer: NetworkObserver<OrderModel>? = null) {
        // Analytics and the notification are handled on the calling thread before the queue work
        // is posted to ThreadBus.
        AnalyticsTracker.trackSwitch(true)
        NotificationDispatcher.cancelInvitationNotification(invitation.orderId)

        if (invitation == currentInvitation.value) {
            currentInvitation.postValue(null)
        }

        ThreadBus.post {
            // reject other invitations
            for (invite in invitationQueue) {
                // Each invitation still in the queue is rejected; the one being accepted was
                // already removed from the queue by processNextInvitation when it was shown.
                doRejectInvitation(invite.id)
            }
            invitationQueue.clear()

            // accept the chosen invitation
            networkService.respondToInvite(
                    AppSession.Instance.getCustomer().id,
                    invitation.id,
                    InviteResponseRequest("accepted"))
                    .timeout(10L, Timeouts.timeUnit)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(ThreadBus.requireLooper(2)))
                    .subscribe(object : NetworkObserver<OrderModel>(false) {
                        // Results are forwarded to the caller's observer on the main thread; on
                        // success, processNextInvitation is not called.
                        override fun onSuccess(response: OrderModel) {
                            if (observer != null) {
                                ThreadBus.postMain { observer.onSuccess(response) }
                            }
                        }

                        override fun showMessage(code: Int, message: String) {
                            if (observer != null) {
                                ThreadBus.postMain { observer.showMessage(code, message) }
                            }
                            // After an error message the next prompt is shown, but the queue was
                            // just cleared, so only guest updates can follow.
                            processNextInvitation()
                        }
                    })
        }
    }

    /**
     * Accepts a host change to one of the user's guest orders; the notification is keyed by
     * guestOrderId, not orderId.
     */
    fun acceptHostOrderUpdate(hostOrderUpdate: Invitation) {
        NotificationDispatcher.cancelInvitationNotification(hostOrderUpdate.guestOrderId)

        if (hostOrderUpdate == currentHostOrderUpdate.value) {
            currentHostOrderUpdate.postValue(null)
        }

        ThreadBus.post {
            // Removing the key is harmless if processGuestInvitation already took this entry out
            // of the map.
            guestInvitations.remove(hostOrderUpdate.guestOrderId)

            networkService.respondToInvite(
                    AppSession.Instance.getCustomer().id,
                    hostOrderUpdate.id,
                    InviteResponseRequest("accepted"))
                    .timeout(10L, Timeouts.timeUnit)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(ThreadBus.requireLooper(2)))
                    .subscribe(object: NetworkObserver<OrderModel>(false, null, null, false) {

                        override fun showMessage(code: Int, message: String) {
                            Log.i("TEST", "accept code[$code] message[$message]")
                            super.showMessage(code, message)
                        }
                    })

            // Called right after subscribing, so the next prompt appears without waiting for the
            // server's reply.
            processNextInvitation()
        }
    }

    fun rejectHostOrderUpdate(hostOrderUpdate: Invitation) {
        NotificationDispatcher.cancelInvitationNotification(hostOrderUpdate.guestOrderId)

        if (hostOrderUpdate == currentHostOrderUpdate.value) {
            currentHostOrderUpdate.postValue(null)
        }

        ThreadBus.post {
            guestInvitations.remove(hostOrderUpdate.guestOrderId)

            networkService.respondToInvite(AppSession.Instance.getCustomer().id,
                    hostOrderUpdate.id,
                    InviteResponseRequest("rejected"))
                    .timeout(10L, Timeouts.timeUnit)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

                    .subscribe(object: NetworkObserver<OrderModel>(false, null, null, false) {

                        override fun showMessage(code: Int, message: String) {
                            super.showMessage(code, message)
                            Log.i("TEST", "reject code[$code] message[$message]")
                        }
                    })
            // Like the accept path, this moves on without waiting for the server's reply.
            processNextInvitation()
        }
    }


    /**
     * Queued invitations come before guest updates; if both are empty, nothing is posted and the
     * current LiveData values stay as they are.
     */
    private fun processNextInvitation() {
        if (!invitationQueue.isEmpty()) {
            // Takes from the end of the list, so the most recently merged entry is shown first.
            val invitation = invitationQueue.removeAt(invitationQueue.size - 1)

            currentInvitation.postValue(invitation)
            // Clears any guest update so the UI shows only one prompt at a time.
            currentHostOrderUpdate.postValue(null)
        } else if (guestInvitations.size() > 0) {
            processGuestInvitation()
        }

    }

    /**
     * Takes the entry with the largest guestOrderId, loads its order, and shows it as a host order
     * update.
     */
    private fun processGuestInvitation() {
        currentInvitation.postValue(null)

        val invitation = guestInvitations.valueAt(guestInvitations.size() - 1)
        guestInvitations.removeAt(guestInvitations.size() - 1)

        OrderManager.get(invitation.guestOrderId, object : NetworkObserver<OrderModel>(false, null, null, false) {
            override fun onSuccess(response: OrderModel) {
                // A mismatched id or an unavailable host ends the work here: nothing is shown and
                // processNextInvitation is not called.
                if (response.id != invitation.guestOrderId || response.isHostUnavailable) {
                    return
                }

                ThreadBus.post {
                    // The update's pickup time is copied onto the loaded order as a scheduled
                    // pickup, so the UI shows the host's new time.
                    response.pickupTimeType = "SCHEDULED"
                    response.pickupTime = invitation.pickupTime
                    invitation.orderModel = response

                    currentHostOrderUpdate.postValue(invitation)
                }
            }

            override fun onFailure() {
                ThreadBus.post {
                    // Moves on only if no fetch is in progress; otherwise the running fetch calls
                    // processNextInvitation when it completes.
                    if (state == ProcessState.IDLE) {
                        processNextInvitation()
                    }
                }
            }
        })

    }

    /**
     * Equal id with a different pickupTime counts as a different invitation, so a rescheduled
     * update is not taken as already seen.
     */
    fun isSameInvitations(invitation1: Invitation, invitation2: Invitation): Boolean {
        return invitation1.id == invitation2.id && invitation1.pickupTime == invitation2.pickupTime
    }
}
