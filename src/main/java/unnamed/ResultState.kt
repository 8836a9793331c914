package unnamed

/**
 * There are four singleton states, so a when over ResultState needs no else branch.
 */
sealed class ResultState : mt3() {

    object Idle : ResultState()

    object Loading : ResultState()

    object Ready : ResultState()

    object Failed : ResultState()

}
