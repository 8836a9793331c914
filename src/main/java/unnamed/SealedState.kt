package unnamed

/**
 * Default is the only subtype, so a when over SealedState needs just that branch.
 */
sealed class SealedState : BaseState() {
    object Default : SealedState()
}
