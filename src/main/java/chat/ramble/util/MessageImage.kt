package chat.ramble.util

import chat.ramble.domain.mcoimg.McoImage

/** One image token found in a message body: its exact text and the decoded image. */
data class MessageImage(
    val text: String,
    val image: McoImage,
)
