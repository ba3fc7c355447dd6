package com.ralnozo.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralnozo.app.data.Charger
import com.ralnozo.app.data.ChargerAvailabilityResponse
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.User

private fun currentUser(userState: State<User?>): User? = userState.value

private fun currentCharger(chargerState: MutableState<Charger?>): Charger? = chargerState.value

private fun setCharger(chargerState: MutableState<Charger?>, charger: Charger?) {
    chargerState.value = charger
}

private fun currentAvailability(
    availabilityState: MutableState<ChargerAvailabilityResponse?>
): ChargerAvailabilityResponse? = availabilityState.value

private fun setAvailability(
    availabilityState: MutableState<ChargerAvailabilityResponse?>,
    response: ChargerAvailabilityResponse?
) {
    availabilityState.value = response
}

private fun setLoading(loadingState: MutableState<Boolean>, value: Boolean) {
    loadingState.value = value
}

private fun isLoading(loadingState: MutableState<Boolean>): Boolean = loadingState.value

private fun currentError(errorState: MutableState<String>): String = errorState.value

private fun setError(errorState: MutableState<String>, message: String) {
    errorState.value = message
}

/**
 * Loads the charger, then its availability. If the charger request throws, availability is never
 * requested, and both states keep their earlier values.
 */
private suspend fun load(
    chargerId: Int,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    charger: MutableState<Charger?>,
    availabilityResp: MutableState<ChargerAvailabilityResponse?>
) {
    setLoading(loading, true)
    // Clears the previous error so it is not shown during a retry.
    setError(error, "")
    try {
        setCharger(charger, Repositories.getCharger(chargerId))
        // A failed availability request only leaves the availability empty.
        setAvailability(availabilityResp, runCatching { Repositories.getAvailability(chargerId) }.getOrNull())
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries none.
        setError(error, e.message ?: "Ошибка загрузки")
    } finally {
        // Runs on success and on failure alike, so loading is always false once this returns.
        setLoading(loading, false)
    }
}
