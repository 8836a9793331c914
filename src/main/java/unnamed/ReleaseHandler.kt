package unnamed

/**
 * The link to the PC is gone: its last location is forgotten and the test providers removed.
 */
object ReleaseHandler {
    fun onRelease() {
        MessageHandler.lastLocation = null
        MessageHandler.removeProviders()
    }
}
