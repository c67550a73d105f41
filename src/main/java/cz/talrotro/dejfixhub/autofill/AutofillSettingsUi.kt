/*
 * Shows an explanation of autofill with a single enable button. The screen keeps no state and only
 * forwards its two clicks to the caller. In the settings test, AutofillSettingsActivity answers
 * the enable click by asking Android to select this app's autofill service, and answers back by
 * finishing.
 */
package cz.talrotro.dejfixhub.autofill

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * TopAppBar is experimental in Material 3, so this opt-in is needed for the code to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AutofillSettingsUi(onBack: () -> Unit, onEnable: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Automatické vyplňování") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Zpět") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Tells the user that filled logins come from links that hold credentials for the
            // matching domain.
            Text(
                "Talrotro Hub vyplní uživatelské jméno a heslo do přihlašovacích formulářů v jiných " +
                    "aplikacích. Bere je z odkazů, u kterých máš pro danou doménu uložené přihlašovací údaje."
            )
            // Only calls onEnable; the caller decides which system screen opens.
            Button(onClick = onEnable) { Text("Zapnout automatické vyplňování") }
        }
    }
}
