/*
 * Carries one directed neighbour sighting with an optional SNR and supplies the smoothing step
 * that folds SNR samples into a running mean.
 */
package chat.ramble.domain.model

/**
 * One neighbour observation from [fromHex] to [toHex]. A missing SNR is represented as `null`
 * (not zero), so callers can tell "no SNR on this observation" from a true 0 dB reading.
 */
public data class NeighborEdgeObservation(
  val fromHex: String,
  val toHex: String,
  val snrDb: Float? = null,
) {
  public companion object {
    /**
     * With alpha 0.25, a mean of 10 and a sample of 2 give 10 + (2 - 10) * 0.25 = 8.
     */
    public const val SNR_ALPHA: Float = 0.25f

    /**
     * Folds [snrDb] into the running mean: the first sample becomes the mean, later ones move it by
     * [SNR_ALPHA]; a null sample leaves the mean unchanged.
     */
    public fun foldSnr(prevMean: Float?, snrDb: Float?): Float? =
      snrDb?.let { sample -> prevMean?.plus((sample - prevMean) * SNR_ALPHA) ?: sample }
          ?: prevMean
  }
}
