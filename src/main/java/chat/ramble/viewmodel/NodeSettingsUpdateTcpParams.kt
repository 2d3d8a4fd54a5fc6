/*
 * Checks a new TCP host and port, saves them through nodeManager, and reports the outcome in
 * _editParamsError, which ends as a message or as null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ConnectionParams
import kotlin.text.trim

/** TCP-specific edit: host + port both round into the ConnectionParams.Tcp payload. */
internal suspend fun NodeSettingsViewModel.applyTcpParams(
    host: String,
    port: Int,
) {
    val trimmedHost = host.trim()
    if (trimmedHost.isEmpty()) {
        _editParamsError.value = "Host cannot be empty"
        return
    }
    // For example, port 0 or 70000 sets this error and nothing is saved.
    if (port !in 1..65535) {
        _editParamsError.value = "Port must be between 1 and 65535"
        return
    }

    // The trimmed host goes into the Tcp params and is also passed as the third argument.
    val result = nodeManager.updateConnectionParams(nodeId, ConnectionParams.Tcp(trimmedHost, port), trimmedHost)

    result.exceptionOrNull()?.let { e -> _editParamsError.value = e.message }
    if (result.isSuccess) _editParamsError.value = null
}
