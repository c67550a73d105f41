/*
 * Callable that writes each value it receives into the shared password state.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState

class PasswordSetter(
    private val passwordState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        passwordState.value = value
    }
}
