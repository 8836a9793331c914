package stubs

import android.app.AppOpsManager
import android.location.Location
import android.location.LocationManager
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * Host part, not the app's: Robolectric's LocationManager drops the test-provider calls, so this
 * shadow keeps what they set, as Android does: a test provider's location becomes its last known
 * location and reaches its listeners. As on a phone, only the chosen mock-location app (its
 * mock-location app-op allowed) may use test providers; others get a SecurityException.
 */
@Implements(LocationManager::class)
class ShadowTestProviderLocationManager : ShadowLocationManager() {
    private val testProviders = mutableSetOf<String>()

    @Implementation
    protected fun addTestProvider(provider: String, properties: android.location.provider.ProviderProperties, extraAttributionTags: Set<String>) {
        checkMockApp()
        testProviders.add(provider)
        setProviderEnabled(provider, false)
    }

    @Implementation
    protected fun setTestProviderEnabled(provider: String, enabled: Boolean) {
        checkTestProvider(provider)
        setProviderEnabled(provider, enabled)
    }

    @Implementation
    protected fun setTestProviderLocation(provider: String, location: Location) {
        checkTestProvider(provider)
        val mock = Location(location)
        mock.provider = provider
        mock.isMock = true
        simulateLocation(mock)
    }

    @Implementation
    protected fun removeTestProvider(provider: String) {
        checkTestProvider(provider)
        testProviders.remove(provider)
        removeProvider(provider)
    }

    private fun checkTestProvider(provider: String) {
        checkMockApp()
        require(provider in testProviders) { "Provider \"$provider\" unknown" }
    }

    private fun checkMockApp() {
        val context = RuntimeEnvironment.getApplication()
        val appOps = context.getSystemService(AppOpsManager::class.java)!!
        val mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName)
        if (mode != AppOpsManager.MODE_ALLOWED) {
            throw SecurityException("${context.packageName} is not allowed to perform MOCK_LOCATION")
        }
    }
}
