/*
 * Renders one full-width row with a single button that asks the view model to request user info
 * for the stored contact id. The button's enabled flag comes from the connection state on each
 * composition, so it follows that state as it changes.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.viewmodel.ContactListViewModel

/** List item with a button that asks the contact for its user info; enabled only while connected. */
internal class RequestUserInfoItem(
    private val contactListVm: ContactListViewModel,
    private val contactId: String,
    private val isConnected: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The two padding calls stack to give 16dp left and right, 0dp top and 12dp bottom. The
        // click lambda is remembered per view model and contact id, so the same instance is reused
        // until one of them changes.
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 0.dp)
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, content = {
            val onClick = remember<() -> Unit>(contactListVm, contactId) {
                { contactListVm.requestUserInfo(contactId) }
            }
            Button(onClick = onClick, enabled = isConnected.value) {
                Text("Request info")
            }
        })
    }
}
