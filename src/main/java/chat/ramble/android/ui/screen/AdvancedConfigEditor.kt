/*
 * Full-screen editor of a Meshtastic node's raw device config as JSON. The view model reads the
 * config when the editor opens; the text is edited locally and Apply hands it back, which writes
 * the changed sections and reboots the node. Progress and reboot phases replace the text while
 * they run, and the view model's events show as snackbars.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.ramble.viewmodel.AdvancedConfigEditorViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

@Composable
internal fun AdvancedConfigEditor(nodeId: String, onDismiss: () -> Unit) {
    val vm: AdvancedConfigEditorViewModel = koinInject { parametersOf(nodeId) }
    AdvancedConfigDisposable(vm)
    val state = vm.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(vm) { vm.load() }
    LaunchedEffect(vm) { vm.events.collect(AdvancedConfigEventCollector(snackbarHostState)) }

    Scaffold(
        topBar = { AdvancedConfigTopBar(state, vm, onDismiss) },
        snackbarHost = { AdvancedConfigSnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (val current = state.value) {
                AdvancedConfigEditorViewModel.State.Idle -> Text("Config not loaded.")
                is AdvancedConfigEditorViewModel.State.Loading -> {
                    CircularProgressIndicator()
                    Text("Reading config… ${current.received}/${current.total}")
                }
                AdvancedConfigEditorViewModel.State.Saving -> {
                    CircularProgressIndicator()
                    Text("Writing config…")
                }
                is AdvancedConfigEditorViewModel.State.Rebooting -> {
                    CircularProgressIndicator()
                    Text("Rebooting (${current.phase.name.lowercase()}) · ${current.elapsedSeconds}s")
                }
                is AdvancedConfigEditorViewModel.State.Loaded -> {
                    // The text restarts from the loaded JSON whenever a new config is loaded.
                    var text by remember(current.json) { mutableStateOf(current.json) }
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                    Button(onClick = { vm.apply(text) }, enabled = text != current.json) { Text("Apply") }
                }
            }
        }
    }
}
