package chat.ramble.domain.relay

// A band that has been laid out within a column.
internal class CombinedPlaced(val band: CombinedBand, val start: Float, val width: Float)
