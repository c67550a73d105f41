/*
 * Handles a click by storing this link in shared state as the one whose QR code is shown.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState
import cz.talrotro.dejfixhub.data.LinkEntity

class ShowQrClick(private val link: LinkEntity, private val qrFor: MutableState<LinkEntity?>) : () -> Unit {
    override fun invoke() {
        qrFor.value = link
    }
}
