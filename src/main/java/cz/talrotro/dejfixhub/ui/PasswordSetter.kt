package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState

/**
 * Callback that writes each edited value into the shared password state.
 */
class PasswordSetter(
    private val passwordState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        setPassword(passwordState, it)
    }
}
