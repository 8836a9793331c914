/*
 * Dispatches each message from the PC by its action. A location is stored and written to the GPS
 * and network test providers, and a permission query is answered through SocketMessageManager.
 * Test providers are registered on first use and tracked in addedProviders until removeProviders
 * removes them. Both methods synchronize on this object, so a write and a removal never
 * interleave.
 */
package unnamed

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.dalnonia.ianygo.App
import com.dalnonia.ianygo.bean.AppEventMsgBean
import com.dalnonia.ianygo.bean.LatLng
import com.dalnonia.ianygo.common.utils.FlowBus

/**
 * Acts on each message from the PC: a location becomes the phone's mock location, a permission
 * query is answered.
 */
object MessageHandler {
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    /**
     * Tracks which providers this object has registered, so addTestProvider runs once per provider
     * until removeProviders clears the set.
     */
    private val addedProviders = mutableSetOf<String>()

    /**
     * The PC's last location, set again by applyMock; forgotten when the link is released.
     */
    @Volatile
    var lastLocation: LatLng? = null

    fun handle(bean: AppEventMsgBean) {
        LogUtil.log("handle ${bean.action}")
        when (bean.action) {
            AppEventMsgBean.ACTION_LOCATION -> {
                val latLng = LatLng()
                latLng.latitude = bean.latitude
                latLng.longitude = bean.longitude
                // The location is stored before the write, so it is kept even when setMockLocation
                // returns early or is refused.
                lastLocation = latLng
                setMockLocation(latLng)
            }
            AppEventMsgBean.ACTION_STATE_LOCATION_PERMISSION -> {
                if (PermissionUtils.isGranted(App.getInstance())) {
                    SocketMessageManager.notifyHavePermission()
                } else {
                    SocketMessageManager.notifyNoPermission()
                }
            }
        }
    }

    /**
     * Sets the location on the GPS and network test providers. Refused when this app is not the
     * mock-location app: the service is told that the permission is closed.
     */
    @Suppress("DEPRECATION")
    @Synchronized
    fun setMockLocation(latLng: LatLng) {
        // If either coordinate is null, nothing is written and the providers are left as they
        // were.
        val latitude = latLng.latitude ?: return
        val longitude = latLng.longitude ?: return
        try {
            for (provider in providers) {
                if (provider !in addedProviders) {
                    locationManager().addTestProvider(
                        provider, false, false, false, false, true, true, true,
                        Criteria.POWER_LOW, Criteria.ACCURACY_FINE
                    )
                    // The provider is marked as added only after addTestProvider returns, so a
                    // failed registration is tried again on the next call.
                    addedProviders.add(provider)
                }
                locationManager().setTestProviderEnabled(provider, true)
                val location = Location(provider)
                location.latitude = latitude
                location.longitude = longitude
                location.accuracy = 1f
                location.time = System.currentTimeMillis()
                // Both the wall-clock and the elapsed-realtime stamps are set, because
                // setTestProviderLocation rejects an incomplete Location.
                location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                locationManager().setTestProviderLocation(provider, location)
            }
            LogUtil.log("mock location $latLng")
        } catch (e: SecurityException) {
            // Only a SecurityException is caught, and the loop stops at the provider that failed.
            LogUtil.log("mock location refused: ${e.message}")
            FlowBus.getEventBus<String>("service").postMain("even_permission_close")
        }
    }

    @Synchronized
    fun removeProviders() {
        for (provider in addedProviders) {
            try {
                locationManager().removeTestProvider(provider)
            } catch (e: Exception) {
                LogUtil.log("removeTestProvider $provider: ${e.message}")
            }
        }
        // The set is cleared even if some removals failed, so the next setMockLocation registers
        // every provider again.
        addedProviders.clear()
    }

    private fun locationManager() =
        App.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
}
