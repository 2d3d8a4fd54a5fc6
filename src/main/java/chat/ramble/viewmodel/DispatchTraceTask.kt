/*
 * Holds a status key and placeholder id until run passes both to trackTest.
 */
package chat.ramble.viewmodel

// Registers the dispatched test for live result tracking.
private class DispatchTraceTask(
  private val model: ContactDetailViewModel,
  private val statusKey: String,
  private val placeholderId: String,
) {
  fun run() {
    model.trackTest(statusKey, placeholderId)
  }
}
