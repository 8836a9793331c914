package unnamed

/**
 * The app type that goes with every event report.
 */
object AppTypeReporter {
    var type: String? = null
        private set

    fun setAppType(appType: String) {
        type = appType
    }
}
