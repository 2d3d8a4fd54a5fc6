/*
 * Defines the fixed set of pin kinds: POSITION, IMAGES and ALL.
 */
package chat.ramble.domain.model

enum class PinType {
    POSITION,
    IMAGES,
    ALL,
}
