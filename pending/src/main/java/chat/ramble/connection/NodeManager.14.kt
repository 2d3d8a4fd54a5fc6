/*
 * Drives position and device-configuration writes on a connected Meshtastic node. Each public
 * method first resolves the node through NodeRepository, and the position methods also reject
 * non-Meshtastic nodes. Each then gets the meshtastic handle from getProtocol and does its writes
 * inside that handle's inEditTransaction block. When flooding a position, coordinates come from
 * the phone first, then the linked contact, then the node's stored fixed coordinates. Outcomes are
 * reported as Result values, except applyDeviceConfig, which returns nothing.
 */
package chat.ramble.connection

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer

class NodeManager(
  private val nodeRepository: NodeRepository,
  private val contactRepository: ContactRepository,
  private val locationProvider: LocationProvider,
  private val debugLog: DebugLogManager,
) {
  // -- Position config ------------------------------------------------------

  /**
   * Apply a PositionMode to the device. Merges the mode into the cached
   * Position section (or an empty one when nothing is cached) via
   * [DeviceConfigSerializer.buildPositionSection] and writes the result
   * inside an edit transaction.
   */
  suspend fun applyPositionConfig(
    nodeId: String,
    mode: DeviceConfigSerializer.PositionMode,
  ): Result<Unit> {
    // Checks run in a fixed order. An unknown node reports "Node not found" even if it is also
    // disconnected, and a non-Meshtastic node is rejected before the connection is looked at.
    val node =
      nodeRepository.getById(nodeId) ?: return Result.failure(IllegalStateException("Node not found"))
    if (node.protocol !=
      chat.ramble.domain.model.NodeProtocol.MESHTASTIC
    ) {
      return Result.failure(IllegalStateException("Position config is Meshtastic-only"))
    }
    // A null handle and a handle with no meshtastic part both end here as "Not connected", before
    // anything is built or written.
    val meshtastic = getProtocol(nodeId)?.meshtastic ?: return Result.failure(IllegalStateException("Not connected"))

    // When nothing is cached, an empty ByteArray is passed in place of null.
    val merged = DeviceConfigSerializer.buildPositionSection(
      currentBytes = meshtastic.cachedPositionSection() ?: ByteArray(0),
      mode = mode,
    )

    // Only OFF leads to removeFixedPosition; every other mode writes the section alone.
    val isOff = mode == DeviceConfigSerializer.PositionMode.OFF
    meshtastic.inEditTransaction {
      meshtastic.writePositionSection(merged)
      // The removal follows the section write in the same transaction, and the log entry is
      // written only after both calls return.
      if (isOff) meshtastic.removeFixedPosition()
      debugLog.log(
        bleAddress = nodeId,
        deviceName = node.shortName,
        direction = DebugLogEntry.Direction.OUT,
        description = "Position mode $mode",
      )
    }
    return Result.success(Unit)
  }

  /**
   * Switch the node to FIXED position mode and push the given
   * coordinates and altitude inside a single edit transaction.
   */
  suspend fun applyFixedPosition(
    nodeId: String,
    latitudeE7: Int,
    longitudeE7: Int,
    altitudeMeters: Int,
  ): Result<Unit> {
    val node =
      nodeRepository.getById(nodeId) ?: return Result.failure(IllegalStateException("Node not found"))
    if (node.protocol !=
      chat.ramble.domain.model.NodeProtocol.MESHTASTIC
    ) {
      return Result.failure(IllegalStateException("Fixed position is Meshtastic-only"))
    }
    val meshtastic = getProtocol(nodeId)?.meshtastic ?: return Result.failure(IllegalStateException("Not connected"))

    // The mode is forced to FIXED whatever mode the node is in now, so this call also switches the
    // node's position mode.
    val merged = DeviceConfigSerializer.buildPositionSection(
      currentBytes = meshtastic.cachedPositionSection() ?: ByteArray(0),
      mode = DeviceConfigSerializer.PositionMode.FIXED,
    )

    meshtastic.inEditTransaction {
      meshtastic.writePositionSection(merged)
      meshtastic.setFixedPosition(latitudeE7, longitudeE7, altitudeMeters)
      // The local record is updated after the device calls, inside the transaction. It stores only
      // latitude and longitude, so the altitude sent to the device is not persisted here.
      nodeRepository.updateFixedPosition(nodeId, latitudeE7, longitudeE7)
    }
    return Result.success(Unit)
  }

  /**
   * Broadcast a one-shot position with a hop limit of 7. Uses the phone's
   * current location when the node takes its position from the phone,
   * otherwise (or when there is no fix) falls back to the linked contact's
   * position or the node's fixed coordinates; fails if none is available.
   */
  suspend fun floodPosition(nodeId: String): Result<Unit> {
    val node =
      nodeRepository.getById(nodeId) ?: return Result.failure(IllegalStateException("Node not found"))
    if (node.protocol !=
      chat.ramble.domain.model.NodeProtocol.MESHTASTIC
    ) {
      return Result.failure(IllegalStateException("Flood position is Meshtastic-only"))
    }
    val meshtastic = getProtocol(nodeId)?.meshtastic ?: return Result.failure(IllegalStateException("Not connected"))

    // The elvis applies to the whole when expression. A phone-positioned node with no current fix
    // and any node not positioned by the phone both fall through to nodeLatestPositionE7.
    val coords: Pair<Int, Int>? =
      when {
        node.phoneProvidesPosition ->
          locationProvider.currentLocation()?.let { fix ->
            fix.latitudeE7 to fix.longitudeE7
          }
        else -> null
      } ?: nodeLatestPositionE7(node)

    // This is null only when the phone, the contact and the fixed coordinates all gave nothing,
    // and then nothing is sent or logged.
    val final = coords ?: return Result.failure(IllegalStateException("No position available"))
    meshtastic.sendPositionUpdate(
      latitudeE7 = final.first,
      longitudeE7 = final.second,
      hopLimit = 7,
    )
    debugLog.log(
      bleAddress = nodeId,
      deviceName = node.shortName,
      direction = DebugLogEntry.Direction.OUT,
      description = "Flood position lat=${final.first} lon=${final.second} hop=7",
    )
    return Result.success(Unit)
  }

  /**
   * The contact found by the node's hex id and protocol is used first. The stored fixed
   * coordinates are used only when there is no such contact or it has no position.
   */
  private suspend fun nodeLatestPositionE7(node: Node): Pair<Int, Int>? {
    val phoneId = contactRepository.findIdByHex(node.hexId, node.protocol)
    val fromContact = phoneId?.let { contactRepository.getById(it)?.position }
    if (fromContact != null) {
      // Degrees become E7 integers by scaling and truncating toward zero, e.g. 47.5 gives
      // 475000000 and -122.25 gives -1222500000. ±180 degrees scales to ±1800000000, which still
      // fits in an Int.
      return (fromContact.latitude * 1e7).toInt() to (fromContact.longitude * 1e7).toInt()
    }
    val e7Lat = node.fixedLatitudeE7
    val e7Lon = node.fixedLongitudeE7
    // A half-set pair, with only latitude or only longitude, counts as no position.
    return if (e7Lat != null && e7Lon != null) e7Lat to e7Lon else null
  }

  // -- Device config (radio / display) -------------------------------------

  /**
   * Apply a set of decoded sections to the companion inside a single
   * edit transaction. The transaction is told to expect a dropped link
   * when the batch holds more than one change and at least one of them
   * is a write known to drop the link.
   */
  suspend fun applyDeviceConfig(
    nodeId: String,
    changes: List<DeviceConfigSerializer.SectionChange>,
  ) {
    // When not connected, the changes are dropped and the caller gets no signal.
    val meshtastic = getProtocol(nodeId)?.meshtastic ?: return
    // This asks the same per-type question as the loop below, but over the whole batch before any
    // write, so the transaction can be told up front.
    val anyDropsLink =
      changes.any { change ->
        when (change) {
          is DeviceConfigSerializer.SectionChange.Config -> meshtastic.configWriteDropsLink(change.configType)
          is DeviceConfigSerializer.SectionChange.ModuleConfig -> meshtastic.moduleConfigWriteDropsLink(change.moduleType)
          is DeviceConfigSerializer.SectionChange.Channel -> false
        }
      }
    // A single-change batch is passed through as is.
    val isMultiChange = changes.size > 1
    // For example, a lone link-dropping Config change gives false, but the same change plus a
    // Channel change gives true.
    val expectsLinkDrop = anyDropsLink && isMultiChange

    // Changes are written in list order, with one write call per change chosen by its section
    // kind.
    meshtastic.inEditTransaction(expectsLinkDrop) {
      for (change in changes) {
        when (change) {
          is DeviceConfigSerializer.SectionChange.Config -> {
            meshtastic.writeConfig(change.configType, change.bytes)
          }
          is DeviceConfigSerializer.SectionChange.ModuleConfig -> {
            meshtastic.writeModuleConfig(change.moduleType, change.bytes)
          }
          is DeviceConfigSerializer.SectionChange.Channel -> {
            meshtastic.writeChannel(change.index, change.bytes)
          }
        }
        // Stop after the first write that is known to drop the link.
        val drops =
          when (change) {
            is DeviceConfigSerializer.SectionChange.Config -> meshtastic.configWriteDropsLink(change.configType)
            is DeviceConfigSerializer.SectionChange.ModuleConfig -> meshtastic.moduleConfigWriteDropsLink(change.moduleType)
            is DeviceConfigSerializer.SectionChange.Channel -> false
          }
        // Returning from the lambda ends both the loop and the transaction block, so changes
        // listed after a link-dropping write are not written by this call.
        if (drops) return@inEditTransaction
      }
    }
  }

  companion object
}
