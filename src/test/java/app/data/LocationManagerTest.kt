package app.data

import com.dordario.clickdishes.app.App
import com.dordario.clickdishes.models.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class LocationManagerTest {
    private fun fix(lat: Double, lng: Double) = android.location.Location("gps").apply { latitude = lat; longitude = lng }

    @Test
    fun aChosenPlaceStaysTheActiveLocationWhileDeviceFixesArrive() {
        LocationManager.onLocationChanged(fix(31.0, 121.0))
        assertEquals(31.0, LocationManager.location!!.latitude, 0.0)
        LocationManager.customLocation = Location(30.24, 120.15, "West Lake", null, 1)
        LocationManager.onLocationChanged(fix(31.1, 121.1))
        assertEquals("West Lake", LocationManager.location?.name)
        assertEquals(31.1, LocationManager.currentLocation!!.latitude, 0.0)
    }

    @Test
    fun aFixAtZeroZeroIsDropped() {
        LocationManager.onLocationChanged(fix(0.0, 0.0))
        assertNull(LocationManager.location)
    }
}
