/*
 * Wraps the home pane, nav controller, contacts tab state, network view model and open channel id
 * in a function object of type (NavGraphBuilder) -> Unit, which can be passed wherever a graph
 * builder block is expected.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.HomePane
import chat.ramble.viewmodel.ContactsTabUiState
import chat.ramble.viewmodel.NetworkHomeViewModel

/** Builder block of the app's NavHost; forwards the captured state to the graph content. */
class NavGraphContent(
    val homePane: MutableState<HomePane>,
    val navController: NavHostController,
    val infrastructureTab: ContactsTabUiState,
    val networkHomeVm: NetworkHomeViewModel,
    val openChannelId: MutableState<String?>,
) : (NavGraphBuilder) -> Unit {

    /**
     * Each call passes the builder it is given, along with the held values, on to
     * navGraphBuilderContent. The MutableState holders are passed as the same objects, so writes
     * made by the graph content reach the state the caller keeps.
     */
    override fun invoke(navGraphBuilder: NavGraphBuilder) {
        navGraphBuilderContent(homePane, navController, infrastructureTab, networkHomeVm, openChannelId, navGraphBuilder)
    }
}
