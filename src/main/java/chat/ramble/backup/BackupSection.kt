/*
 * Names the four kinds of data a backup can hold.
 */
package chat.ramble.backup

/** The categories a backup can contain. */
enum class BackupSection {
    NODES,
    NETWORKS,
    CONTACTS,
    INFRASTRUCTURE,
}
