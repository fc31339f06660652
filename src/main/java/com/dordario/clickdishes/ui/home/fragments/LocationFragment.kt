/*
 * Runs the location picker screen, which shows saved locations in a RecyclerView and address
 * suggestions in a ListView, with only one of the two visible at a time. When the view is created,
 * the fragment registers on the event bus, installs a LocationAdapter and seeds it with the
 * current, custom and selected locations from LocationManager. Each edit of the address field
 * sends an asynchronous Inputtips query, and onGetInputtips filters the reply into mTipList and
 * the suggestion list. A tapped suggestion comes back through onLocationSelected as a poiID and is
 * matched against mTipList. Bus events refresh the current location and turn a choice into a
 * stored custom location and a restaurant reload.
 */
package com.dordario.clickdishes.ui.home.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.clickdishescn.clickdishes.R
import app.analytics.AnalyticsTracker
import app.data.LocationManager
import app.data.RestaurantManager
import app.events.BusProvider
import app.events.LocationChangeEvent
import app.events.LocationChoiceEvent
import com.dordario.clickdishes.models.Location
import com.dordario.clickdishes.ui.home.adapters.LocationAdapter
import com.dordario.clickdishes.ui.home.adapters.LocationSuggestionsAdapter
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.orhanobut.logger.Logger
import com.squareup.otto.Subscribe
import java.util.ArrayList
import java.util.HashMap

class LocationFragment : BaseFragment(), TextWatcher, Inputtips.InputtipsListener, LocationSuggestionsAdapter.LocationSuggestionsAdapterListener {
    /**
     * Created in initAdapter, which has to run before any adapter call in onViewCreated or in the
     * bus handlers.
     */
    private lateinit var adapter: LocationAdapter
    private var mSuggestionViewList: ListView? = null
    /**
     * Holds the last filtered tips, and onLocationSelected looks up tapped poiIDs here; only a
     * successful reply replaces it.
     */
    private var mTipList: List<Tip> = ArrayList()

    /**
     * While true, the next LocationChangeEvent counts as choosing the current location, and the
     * flag is cleared after that one use.
     */
    var isAwaitingCurrentLocationFetch = false

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity: AppCompatActivity = this.activity as AppCompatActivity
        activity.setSupportActionBar(view.findViewById(R.id.toolbar))
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        context?.let {
            activity.supportActionBar?.setHomeAsUpIndicator(AppCompatResources.getDrawable(it, R.drawable.ic_back_black))
        }

        // start receiving events from the bus
        BusProvider.bus.register(this)

        initAdapter()

        // The current location is added even when it is null, and it is selected only when it
        // exists.
        val currentLocation = LocationManager.instance.currentLocation
        adapter.addCurrentLocation(currentLocation)
        if (currentLocation != null) {
            adapter.selectLocation(currentLocation)
        }

        val customLocation = LocationManager.instance.customLocation
        if (customLocation != null) {
            adapter.addCustomLocation(customLocation)
        }

        // This selection comes after the current-location one, so when LocationManager has a
        // location set, that location is the one left selected.
        val currentSelectedLocation = LocationManager.instance.location
        if (currentSelectedLocation != null) {
            adapter.selectLocation(currentSelectedLocation)
        }

        mSuggestionViewList = view.findViewById(R.id.list_location_suggestions)

        (view.findViewById<View>(R.id.input_address_autocomplete) as AutoCompleteTextView).addTextChangedListener(this)
        // The screen opens with saved locations visible and suggestions hidden.
        updateSuggestionListVisibility(false)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // stop receiving events from the bus
        BusProvider.bus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        (requireView().findViewById<View>(R.id.input_address_autocomplete) as AutoCompleteTextView).setText("")
        updateSuggestionListVisibility(false)
        // The saved list is emptied while location services are off or permission is missing.
        if (!LocationManager.instance.isLocationEnabled(requireContext()) || !LocationManager.instance.hasLocationPermission(context))
            adapter.showEmptyList()
    }

    /**
     * Keeps the two lists mutually exclusive: true shows suggestions and hides the saved
     * locations, and false does the reverse.
     */
    private fun updateSuggestionListVisibility(showSuggestionList: Boolean) {
        val listView = requireView().findViewById<ListView>(R.id.list_location_suggestions)
        listView.visibility = if (showSuggestionList) View.VISIBLE else View.GONE
        val searchResultRecyclerView = requireView().findViewById<RecyclerView>(R.id.list)
        searchResultRecyclerView.visibility = if (showSuggestionList) View.GONE else View.VISIBLE
    }

    private fun initAdapter() {
        adapter = LocationAdapter()
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
    }

    @Subscribe
    fun onLocationChangeEvent(event: LocationChangeEvent) {
        val currentLocation = LocationManager.instance.currentLocation
        adapter.addCurrentLocation(currentLocation)
        if (isAwaitingCurrentLocationFetch) {
            isAwaitingCurrentLocationFetch = false
            // Reuses the choice handler so a fetched current location is stored and loaded like a
            // manual pick, and the !! throws if the fetch left currentLocation null.
            onLocationChoiceEvent(LocationChoiceEvent(currentLocation!!))
        }
    }

    @Subscribe
    fun onLocationChoiceEvent(event: LocationChoiceEvent) {
        // The order is to store the choice as the custom location, mark it selected, reload
        // restaurants for it, and then record it in analytics.
        LocationManager.instance.customLocation = event.location
        adapter.selectLocation(event.location)
        RestaurantManager.instance.load()
        AnalyticsTracker.trackLocation(event.location)
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        searchSuggestions()
    }

    private fun searchSuggestions() {
        val editText: AutoCompleteTextView = requireView().findViewById(R.id.input_address_autocomplete)
        // Trims whitespace and control characters at both ends, so "  Main St " queries as "Main
        // St" and a field of only spaces counts as empty.
        val constraint: String = editText.text.toString().trim { it <= ' ' }
        // An emptied field brings the saved locations back instead of asking for tips.
        if (constraint.isEmpty()) {
            updateSuggestionListVisibility(false)
            return
        }
        // An empty city with the city limit off lets tips come from any city.
        val query = InputtipsQuery(constraint, "")
        query.setCityLimit(false)
        val inputTips = Inputtips(context, query);
        inputTips.setInputtipsListener(this)
        inputTips.requestInputtipsAsyn();
        // Suggestions are shown at once, so earlier tips stay visible until the new reply replaces
        // them.
        updateSuggestionListVisibility(true)
    }

    /**
     * Any code other than 1000 keeps the previous tips and suggestions and only toasts the raw
     * code. Tips that arrive after the screen was left are dropped.
     */
    override fun onGetInputtips(tipList: List<Tip>, rCode: Int) {
        if (view == null) return
        if (rCode == 1000) {
            this.mTipList = removeNonAddressSuggestions(tipList)

            // Each tip becomes a map whose keys "id", "name" and "district" pair by position with
            // the poi_id, poi_name and poi_district views below.
            val resultList = ArrayList<HashMap<String, String?>>()
            for (i in 0 until this.mTipList.size) {
                val hashMap: HashMap<String, String?> = HashMap()
                hashMap["id"] = this.mTipList[i].poiID
                hashMap["name"] = this.mTipList[i].name
                hashMap["district"] = this.mTipList[i].district
                resultList.add(hashMap)
            }
            // A new adapter is built for each reply, and the fragment is passed as its listener so
            // taps reach onLocationSelected.
            val adapter = LocationSuggestionsAdapter(requireContext().applicationContext,
                    resultList, R.layout.item_location_suggestion,
                    arrayOf("id", "name", "district"),
                    intArrayOf(R.id.poi_id, R.id.poi_name, R.id.poi_district),
                    this)
            // Set in onViewCreated, which runs before any query can be sent.
            mSuggestionViewList!!.adapter = adapter
            adapter.notifyDataSetChanged()
        } else {
            Toast.makeText(context, rCode.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        fun newInstance() = LocationFragment()
    }

    override fun onLocationSelected(poiId: String) {
        // Only the first tip with a matching poiID is used, and if none matches, nothing changes.
        for (selectedTip in this.mTipList) {
            if (selectedTip.poiID == poiId) {
                Logger.d("Selected a place :" + selectedTip.address)
                val selectedLocation = Location(selectedTip)
                // The pick is reported as a location change and is also kept as the custom
                // location before the adapter adds and selects it.
                LocationManager.instance.onLocationChanged(selectedLocation)
                LocationManager.instance.customLocation = selectedLocation
                adapter.addCustomLocation(selectedLocation)
                adapter.selectLocation(selectedLocation)
                updateSuggestionListVisibility(false)
                break;
            }
        }
    }

    /**
     * Drops tips with a null point and tips whose typeCode equals "150700", keeping the rest in order.
     */
    private fun removeNonAddressSuggestions(inputTips: List<Tip>): List<Tip> {
        val cleanedInputTips = ArrayList<Tip>()
        for (tip in inputTips) {
            if (tip.point == null) continue
            if (tip.typeCode == "150700") continue
            cleanedInputTips.add(tip)
        }
        return cleanedInputTips
    }
}
