/*
 * Combines a base corpus with locally parsed paths using the corpus plus operator.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.MeshCorePathCorpus

internal fun mergeCorpora(
    base: MeshCorePathCorpus,
    locallyParsed: MeshCorePathCorpus,
): MeshCorePathCorpus = base.plus(locallyParsed)
