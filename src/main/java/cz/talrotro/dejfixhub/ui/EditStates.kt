package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState

// Čtení a zápis stavů editace odkazu (SaveLinkLauncher, PasswordSetter, ShowDeleteDialog).
fun getTitle(state: MutableState<String>): String = state.value

fun getUrl(state: MutableState<String>): String = state.value

fun getFolder(state: MutableState<String>): String = state.value

fun getUsername(state: MutableState<String>): String = state.value

fun getPassword(state: MutableState<String>): String = state.value

fun setSaveError(state: MutableState<String?>, value: String?) {
    state.value = value
}

fun setPassword(state: MutableState<String>, value: String) {
    state.value = value
}

fun setDeleteDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
