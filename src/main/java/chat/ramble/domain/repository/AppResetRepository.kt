/*
 * Declares one suspend call that erases all stored user data.
 */
package chat.ramble.domain.repository

interface AppResetRepository {
    /**
     * Delete all stored user data.
     */
    suspend fun wipeAllData()
}
