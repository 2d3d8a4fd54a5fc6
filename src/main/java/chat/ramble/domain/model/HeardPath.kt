package chat.ramble.domain.model

/** One heard path: its [leg] and the points along it. */
data class HeardPath(
    val id: String,
    val heardAtMs: Long,
    val leg: HeardLeg,
    val points: List<HeardPoint>,
)
