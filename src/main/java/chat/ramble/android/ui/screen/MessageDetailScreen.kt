/*
 * Shows everything known about one stored message: its text, the message it replies to, the raw
 * packet, send metadata, how it reached this device, and the reactions and replies it drew.
 * MessageDetailScreen gets a view model bound to the message id, collects its many state flows,
 * and keeps only passing UI flags locally, such as copy feedback, the delete confirmation, the hop
 * being inspected and whether the full-screen map is open. The route section picks exactly one
 * presentation from the protocol, the direction and the recorded path, and tapping a MeshCore hop
 * opens MeshCoreHopCandidatesDialog. buildActivityItems merges reactions and replies into one
 * time-ordered list that ActivityItemRow draws, while DetailRow lays out label and value pairs.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.component.ContactAvatar
import chat.ramble.android.ui.component.ContactSummaryRow
import chat.ramble.android.ui.component.TraceroutePathMap
import chat.ramble.android.ui.component.buildMeshCorePathPaths
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.MeshCoreHopResolution
import chat.ramble.domain.relay.likelihoodLabel
import chat.ramble.domain.relay.meshCoreHopExplanation
import chat.ramble.domain.relay.messageDetailRelayHops
import chat.ramble.domain.relay.relayIsDirectFromSender
import chat.ramble.domain.relay.resolveMeshCoreHops
import chat.ramble.viewmodel.MessageDetailViewModel
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageDetailScreen(
    messageId: String,
    onBack: () -> Unit,
    onNavigateToMessageDetail: ((String) -> Unit)? = null,
    onNavigateToContactDetail: ((String) -> Unit)? = null,
    onNavigateToUnknownRepeater: ((UnknownRepeaterRef) -> Unit)? = null,
) {
    // The view model takes the message id as a constructor parameter.
    val viewModel: MessageDetailViewModel = koinInject(
        parameters = { parametersOf(messageId) },
    )
    // Keyed on the view model instance, so close runs when this screen leaves composition or a
    // different instance arrives, which ties the view model's cleanup to the screen's lifetime.
    DisposableEffect(viewModel) {
        onDispose { viewModel.onCleared() }
    }
    // Each flow is collected only while the lifecycle is at least started, and every new value
    // recomposes the screen.
    val message by viewModel.message.collectAsStateWithLifecycle()
    // The message and relay cards read these as States, so each is kept as one besides its value.
    val nodeState = viewModel.node.collectAsStateWithLifecycle()
    val node by nodeState
    val rawPacket by viewModel.rawPacket.collectAsStateWithLifecycle()
    val aprsHopContacts by viewModel.aprsHopContacts.collectAsStateWithLifecycle()
    val replies by viewModel.replies.collectAsStateWithLifecycle()
    val duplicatesState = viewModel.duplicates.collectAsStateWithLifecycle()
    val contactsState = viewModel.contacts.collectAsStateWithLifecycle()
    val contacts by contactsState
    // The parent message for a reply's quote card.
    val replyToMessage by viewModel.replyToMessage.collectAsStateWithLifecycle()
    // restrictToContactIds and relayPresence are read only by the hop resolver handed to the
    // full-screen map builder.
    val restrictToContactIdsState = viewModel.restrictToContactIds.collectAsStateWithLifecycle()
    val restrictToContactIds by restrictToContactIdsState
    val relayPresenceState = viewModel.relayPresenceByContactId.collectAsStateWithLifecycle()
    val relayPresence by relayPresenceState
    val relayByteFingerprintsState = viewModel.relayByteFingerprints.collectAsStateWithLifecycle()
    val selfPositionState = viewModel.selfPosition.collectAsStateWithLifecycle()
    // These three values each add a metadata row, and only when they are non-null.
    val meshPacketIdHex by viewModel.meshPacketIdHex.collectAsStateWithLifecycle()
    val channelNameState = viewModel.channelName.collectAsStateWithLifecycle()
    val meshcoreScopeLabel by viewModel.meshcoreScopeLabel.collectAsStateWithLifecycle()
    // Our own contact id, used to find our contact as the path origin.
    val myContactId by viewModel.myContactId.collectAsStateWithLifecycle()
    // This message's MeshCore hop resolutions.
    val meshCoreHopResolutions by viewModel.meshCoreHopResolutions.collectAsStateWithLifecycle()
    val pathDistances by viewModel.pathDistances.collectAsStateWithLifecycle()
    // Every reception of this message; the unselected ones are drawn as extra
    // paths on the full-screen map.
    val receptions by viewModel.pathReceptions.collectAsStateWithLifecycle()
    val selectedReception by viewModel.selectedReception.collectAsStateWithLifecycle()
    val pathMessage by viewModel.pathMessage.collectAsStateWithLifecycle()
    // The path corpus feeds the hop resolver, and the unknown-hop references feed the
    // unknown-repeater action in the candidates dialog.
    val pathCorpus by viewModel.meshCorePathCorpus.collectAsStateWithLifecycle()
    val unknownRepeaterRefs by viewModel.meshCoreUnknownHopRefs.collectAsStateWithLifecycle()
    // One clipboard manager is shared by the link icon and the path card's Copy button.
    val clipboardManager = LocalClipboardManager.current
    val messageLink by viewModel.messageLink.collectAsStateWithLifecycle()
    // Becomes true when the link is copied. The effect below restarts whenever the flag changes
    // and, when it is true, waits 1500 ms before clearing it, so "Copied!" shows for about 1.5
    // seconds. A second tap while it is still true does not change the key, so the timer does not
    // restart.
    var copied by remember { mutableStateOf(false) }
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    // Deletion confirmation gate.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Toggled by the path card's button, whose label always names the mode it would switch to, so
    // "Map" shows while in list mode.
    var mode by remember { mutableStateOf(MeshCorePathMode.LIST) }
    // Unlike copied, this flag has no timer. It is cleared only when the selected reception
    // changes, so the Copy button never claims that a different reception's path was copied.
    var pathCopied by remember { mutableStateOf(false) }
    LaunchedEffect(selectedReception) {
        pathCopied = false
    }
    // Non-null while the candidates dialog is open. A tap on a MeshCore hop line sets it, and
    // dismissing the dialog or picking a candidate clears it.
    var ambiguousHop by remember { mutableStateOf<AmbiguousHop?>(null) }
    // Whether the full-screen path map is open.
    var showFullScreenPathMap by remember { mutableStateOf(false) }

    // Confirming hides the dialog, deletes through the view model and then navigates back, so the
    // screen does not stay on a message that no longer exists. Cancel or dismissing only hides the
    // dialog.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    viewModel.deleteMessage()
                    onBack()
                }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete Message?") },
            text = { Text("This removes the message from this device.") },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Text("Message Details", style = MaterialTheme.typography.titleMedium)
                        // The share icon appears only when the view model has a link. It draws no
                        // ripple, and a tap copies the link and raises the copied flag that the
                        // actions slot shows.
                        messageLink?.let { link ->
                            Spacer(modifier = Modifier.width(6.dp))
                            Icon(
                                imageVector = Icons.Filled.Share,
                                contentDescription = "Copy link",
                                modifier = Modifier
                                    .size(22.dp)
                                    .clickable(
                                        indication = null,
                                        interactionSource = remember { MutableInteractionSource() },
                                        role = Role.Button,
                                    ) {
                                        clipboardManager.setText(AnnotatedString(link))
                                        copied = true
                                    },
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            modifier = Modifier.size(24.dp),
                        )
                    }
                },
                actions = {
                    if (copied) {
                        Text(
                            text = "Copied!",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(end = 16.dp),
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Until the message flow yields a value, only a progress indicator is shown, so
            // nothing below it, the delete button included, can be reached.
            if (message == null) {
                CircularProgressIndicator()
            } else {
                // message is a delegated property, which Kotlin cannot smart-cast, so it is read
                // once into a non-null local for the rest of the block.
                val msg = message!!
                // Snapshot of the node. When it is null, every comparison of its protocol with
                // MESHCORE or APRS below is false.
                val currentNode = node
                // The body with its sender, network, channel, the duplicates collected of it and
                // its times.
                Card {
                    MessageDetailCardContent(
                        msg,
                        clipboardManager,
                        contactsState,
                        onNavigateToContactDetail,
                        nodeState,
                        channelNameState,
                        duplicatesState,
                        onNavigateToMessageDetail,
                    )
                }
                // Tapping the quoted parent opens that message's own detail screen, or does
                // nothing when no navigation callback was given.
                replyToMessage?.let { parent ->
                    Card {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text("Replying To", style = MaterialTheme.typography.labelMedium)
                            Text(
                                text = parent.body,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.clickable { onNavigateToMessageDetail?.invoke(parent.id) },
                            )
                        }
                    }
                }
                // Raw packet text, when one was stored.
                rawPacket?.let { raw ->
                    Card {
                        Text(raw)
                    }
                }
                // The send time is always listed, while the packet id and scope rows appear only
                // when their values are non-null.
                Card {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        DetailRow("Sent", relativeTime(msg.timestampMs))
                        meshPacketIdHex?.let { DetailRow("Packet ID", it) }
                        meshcoreScopeLabel?.let { DetailRow("Scope", it) }
                    }
                }
                // The reception-specific copy of the message, falling back to the message itself.
                val pathMsg = pathMessage ?: msg
                // Relay hops come from the message itself, not from the reception copy, together
                // with the node's protocol.
                val relayHops = messageDetailRelayHops(msg, currentNode?.protocol)
                // Inbound MeshCore or RF APRS messages with a recorded path get the path card.
                val isMeshCoreInbound = currentNode?.protocol == NodeProtocol.MESHCORE &&
                    !msg.isOutgoing &&
                    pathMsg.pathNodeIds.isNotEmpty()
                // APRS also excludes messages that came via MQTT, so such a message falls through
                // to the later branches even when it has a recorded path.
                val isAprsInbound = currentNode?.protocol == NodeProtocol.APRS &&
                    !msg.isOutgoing &&
                    !msg.viaMqtt &&
                    pathMsg.pathNodeIds.isNotEmpty()
                // Null when our own id is unknown or our contact is not in the list. It is passed
                // to the map builder as the path origin.
                val myContact = contacts.find { it.id == myContactId }
                // Name of the receiving node, used for "Heard By" and the map origin: the short
                // name, or the display name when the short name is empty. For example, "" and
                // "Base" give "Base", and the result is "You" when there is no node.
                val originName = currentNode?.let { n -> n.shortName.ifEmpty { n.displayName } } ?: "You"
                // Fixed colour for the primary path, converted to an ARGB int because the path
                // builder takes ints.
                val pathColorInt = Color(0xFF8C33E6).toArgb()

                // Branches are tried in order and only the first match renders. An inbound
                // MeshCore message with a recorded path therefore always shows the path card, even
                // when relay hops are also available.
                when {
                    isMeshCoreInbound || isAprsInbound -> {
                        Card {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text("Path", style = MaterialTheme.typography.titleSmall)
                                    Row {
                                        TextButton(onClick = {
                                            mode = if (mode == MeshCorePathMode.LIST) {
                                                MeshCorePathMode.MAP
                                            } else {
                                                MeshCorePathMode.LIST
                                            }
                                        }) {
                                            Text(if (mode == MeshCorePathMode.LIST) "Map" else "List")
                                        }
                                        TextButton(onClick = { showFullScreenPathMap = true }) {
                                            Text("Expand")
                                        }
                                        // Copies the raw path ids joined with arrows, so the ids A
                                        // and B become "A → B", and switches the button label to
                                        // "Copied!".
                                        TextButton(onClick = {
                                            clipboardManager.setText(
                                                AnnotatedString(pathMsg.pathNodeIds.joinToString(" → ")),
                                            )
                                            pathCopied = true
                                        }) {
                                            Text(if (pathCopied) "Copied!" else "Copy")
                                        }
                                    }
                                }
                                // Where the message was heard more than once, a chip per reception
                                // picks the path shown.
                                if (receptions.size > 1) {
                                    Row(
                                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        receptions.forEachIndexed { index, reception ->
                                            FilterChip(
                                                selected = index == selectedReception,
                                                onClick = { viewModel.selectReception(index) },
                                                label = { Text("${index + 1} · ${reception.pathNodeIds.size} hop" + if (reception.pathNodeIds.size == 1) "" else "s") },
                                            )
                                        }
                                    }
                                }
                                // An APRS path is shown as one joined line. A MeshCore path lists
                                // each hop resolution numbered from 1, and tapping a line opens
                                // the candidates dialog for that hop with its 0-based index.
                                if (isAprsInbound) {
                                    Text(
                                        pathMsg.pathNodeIds.joinToString(" → "),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                } else {
                                    meshCoreHopResolutions.forEachIndexed { index, resolution ->
                                        Text(
                                            text = "${index + 1}. ${meshCoreHopExplanation(resolution)}",
                                            style = MaterialTheme.typography.bodySmall,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clickable { ambiguousHop = AmbiguousHop(resolution.hopHex, resolution, index) },
                                        )
                                    }
                                }
                                // Names our node as the receiving end of the path.
                                DetailRow("Heard By", originName)
                            }
                        }
                        // Full-screen path map.
                        if (showFullScreenPathMap) {
                            // The paths are rebuilt only when one of these keys changes, not on
                            // every recomposition of the screen.
                            val paths = remember(
                                pathMsg, contacts, meshCoreHopResolutions, aprsHopContacts,
                                myContact, originName, receptions, selectedReception, pathCorpus,
                                restrictToContactIds, relayPresence,
                            ) {
                                // Path ids of every reception except the selected one, which is
                                // drawn as the primary path. With three receptions and index 1
                                // selected, receptions 0 and 2 remain.
                                val otherPaths = receptions
                                    .filterIndexed { index, _ -> index != selectedReception }
                                    .map { it.pathNodeIds }
                                // Draws this message's path in the primary colour and the other
                                // receptions in grey at 60% opacity. The trailing lambda is handed
                                // over as the resolver for lists of hop ids, and it runs
                                // resolveMeshCoreHops with the current contacts, restrictions,
                                // relay presence and path corpus. Within this branch the message
                                // is always inbound, so the sender id is always passed.
                                buildMeshCorePathPaths(
                                    pathMsg,
                                    contacts,
                                    meshCoreHopResolutions,
                                    myContact,
                                    originName,
                                    pathColorInt,
                                    aprsHopContacts,
                                    otherPaths,
                                    Color.Gray.copy(alpha = 0.6f).toArgb(),
                                ) { ids ->
                                    resolveMeshCoreHops(
                                        ids,
                                        contacts,
                                        restrictToContactIds,
                                        relayPresence,
                                        if (msg.isOutgoing) null else msg.fromContactId,
                                        pathCorpus,
                                    )
                                }
                            }
                            // With usePlatformDefaultWidth off, the map fills the whole screen
                            // instead of the standard dialog width. A tap anywhere on the map
                            // closes it without a ripple, as does a dismiss request.
                            Dialog(
                                onDismissRequest = { showFullScreenPathMap = false },
                                properties = DialogProperties(
                                    usePlatformDefaultWidth = false,
                                ),
                            ) {
                                TraceroutePathMap(
                                    paths = paths,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clickable(
                                            indication = null,
                                            interactionSource = remember {
                                                MutableInteractionSource()
                                            },
                                        ) { showFullScreenPathMap = false },
                                )
                            }
                        }
                        // Candidates for a tapped hop; the unknown candidate can open
                        // the unknown-repeater screen.
                        ambiguousHop?.let { hop ->
                            val defer = hop.index?.let(unknownRepeaterRefs::at)
                            // defer is null when the hop has no index, and whenever it is null the
                            // unknown candidate gets no action. Contact rows are clickable only
                            // when a contact navigation callback exists.
                            MeshCoreHopCandidatesDialog(
                                title = "Ambiguous Hop",
                                resolution = hop.resolution,
                                onDismiss = { ambiguousHop = null },
                                onPickContact = onNavigateToContactDetail?.let { nav ->
                                    { nextContact: Contact ->
                                        ambiguousHop = null
                                        nav(nextContact.id)
                                    }
                                },
                                onPickUnknown = defer?.let { ref ->
                                    onNavigateToUnknownRepeater?.let { nav ->
                                        {
                                            // Both pick actions clear ambiguousHop before
                                            // navigating, so the dialog is already closed when the
                                            // user returns.
                                            ambiguousHop = null
                                            nav(ref)
                                        }
                                    }
                                },
                            )
                        }
                    }
                    // Inbound messages for which internetOnly reports true under this protocol get
                    // a note instead of a path. APRS gets its own wording about internet stations.
                    !msg.isOutgoing && msg.internetOnly(currentNode?.protocol) -> {
                        // Messages that arrived only over the internet carry no RF path.
                        Card {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(
                                    if (currentNode?.protocol == NodeProtocol.APRS) {
                                        "Received from an internet station"
                                    } else {
                                        "Received over the internet"
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    // Outgoing messages list who repeated them. An inbound message with exactly
                    // one hop that relayIsDirectFromSender accepts reads "Direct From". Any other
                    // case reads "Relayed Via", so the two hops X and Y show "X → Y" under that
                    // label.
                    relayHops.isNotEmpty() -> {
                        val relayLabel = if (msg.isOutgoing) {
                            "Repeated By"
                        } else if (relayHops.size == 1 && relayIsDirectFromSender(relayHops.first())) {
                            "Direct From"
                        } else {
                            "Relayed Via"
                        }
                        Card(
                            content = rememberMessageDetailContent(
                                msg,
                                relayHops,
                                relayLabel,
                                nodeState,
                                contactsState,
                                restrictToContactIdsState,
                                relayPresenceState,
                                relayByteFingerprintsState,
                                selfPositionState,
                                onNavigateToContactDetail,
                            ),
                        )
                    }
                    // Last case for inbound MeshCore messages. The note appears only when the hop
                    // count is above zero, and a null count is treated as zero, so a message with
                    // no hops shows no route card at all.
                    currentNode?.protocol == NodeProtocol.MESHCORE && !msg.isOutgoing -> {
                        if ((msg.hops ?: 0) > 0) {
                            Card {
                                Column(modifier = Modifier.padding(16.dp)) {
                                    Text("Relayed", style = MaterialTheme.typography.labelMedium)
                                    Text(
                                        "The relay path for this message was not recorded.",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }

                // The activity card is left out entirely when the message has neither reactions
                // nor replies.
                val activityItems = buildActivityItems(msg, replies)
                if (activityItems.isNotEmpty()) {
                    Card {
                        Column(modifier = Modifier.padding(16.dp)) {
                            activityItems.forEach { item ->
                                val contact = contacts.find { it.id == item.fromContactId }
                                val itemId = item.id
                                ActivityItemRow(
                                    item,
                                    contact,
                                    modifier = if (itemId != null && onNavigateToMessageDetail != null) {
                                        Modifier.clickable { onNavigateToMessageDetail(itemId) }
                                    } else {
                                        Modifier
                                    },
                                )
                            }
                        }
                    }
                }

                // Only opens the confirmation; the deletion itself happens in the dialog.
                TextButton(
                    onClick = { showDeleteDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Delete Message", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/**
 * Merges reactions and replies into activity rows, newest first. Reactions carry no id, while
 * replies keep theirs. sortedByDescending is stable, so rows with equal timestamps keep reactions
 * ahead of replies. A reaction at 100 and a reply at 200 give the reply first.
 */
private fun buildActivityItems(message: Message, replies: List<Message>): List<ActivityItemData> {
    val items = mutableListOf<ActivityItemData>()
    // Reactions, one row each.
    for (rx in message.reactions) {
        items.add(ActivityItemData(
            fromContactId = rx.fromContactId,
            content = rx.emoji,
            timestampMs = rx.timestampMs,
            id = null,
        ))
    }
    // Text replies keep their id so the row can open them.
    for (r in replies) {
        items.add(ActivityItemData(
            fromContactId = r.fromContactId,
            content = r.body,
            timestampMs = r.timestampMs,
            id = r.id,
        ))
    }
    return items.sortedByDescending { it.timestampMs }
}
/**
 * Formats against the wall clock at the moment of composition, so the text changes only when the
 * screen recomposes, not as time passes.
 */
private fun relativeTime(timestampMs: Long): String =
    chat.ramble.util.relativeTime(timestampMs, System.currentTimeMillis())
/**
 * One activity row: the sender's avatar (or short id), name, relative time and the
 * reaction or reply text.
 */
@Composable
private fun ActivityItemRow(
    item: ActivityItemData,
    contact: Contact?,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so a click handler covers the whole row, including
    // its vertical padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (contact != null) {
            ContactAvatar(contact, size = 28.dp)
        } else {
            // Unknown sender: show the last characters of its id.
            val shortId = item.fromContactId.substringAfterLast(":")
                .takeLast(4)
            // The id's part after its last colon, cut to its last four characters, is drawn in a
            // 28 dp circle that matches the avatar size. For "node:12345678" that gives "5678". An
            // id without a colon is used whole before the cut, and a part shorter than four
            // characters is kept whole.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(shortId, fontSize = 8.sp, fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        // Weight 1f gives the text column all the width left after the avatar and the spacing.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The name falls back to Contact.unknownSenderLabel for the raw id when the sender
                // is not a known contact.
                Text(
                    contact?.displayName ?: Contact.unknownSenderLabel(item.fromContactId),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The time is dimmed to half opacity, and the reaction or reply text below is
                // capped at two lines with an ellipsis.
                Text(
                    relativeTime(item.timestampMs),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(item.content, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
/**
 * One detail row: a dimmed 80.dp "Label: " column followed by the value.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 80 dp label column lines the values up across rows. A longer label wraps
        // inside that column instead of pushing the value to the right.
        Text(
            text = "$label: ",
            modifier = Modifier.width(80.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )
        // The value starts right after the fixed label column and takes the rest of the row.
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Dialog listing the candidate repeaters for an ambiguous MeshCore hop: the
 * resolution's explanation, then one row per candidate. A known candidate opens
 * its contact; the unknown one uses [onPickUnknown].
 */
@Composable
fun MeshCoreHopCandidatesDialog(
    title: String,
    resolution: MeshCoreHopResolution,
    onDismiss: () -> Unit,
    onPickContact: ((Contact) -> Unit)?,
    onPickUnknown: (() -> Unit)?,
) {
    // Only a Close button is offered, and both it and a dismiss request call onDismiss. Selection
    // happens only by tapping candidate rows.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    meshCoreHopExplanation(resolution),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // One row per candidate, in the order the resolution holds them.
                for (candidate in resolution.candidates) {
                    val contact = candidate.contact
                    // A known candidate opens its contact; an unknown repeater
                    // uses the unknown-repeater action.
                    val onClick: (() -> Unit)? = if (contact != null) {
                        // A known contact's row calls onPickContact with that contact. Without
                        // onPickContact, or for an unknown repeater without onPickUnknown, onClick
                        // stays null.
                        onPickContact?.let { select -> { select(contact) } }
                    } else {
                        onPickUnknown
                    }
                    ContactSummaryRow(
                        contact = contact,
                        primary = contact?.displayName ?: "[${candidate.label}]",
                        secondary = buildString {
                            // The subtitle starts with the contact's hex user id after "!", or
                            // with a note that no advert is held, and then adds likelihoodLabel
                            // for the candidate's probability.
                            if (contact != null) append("!${contact.hexUserId} · ") else append("a repeater we hold no advert for · ")
                            append(likelihoodLabel(candidate.probability))
                        },
                        onClick = onClick,
                        trailingLabel = if (contact == null) "?" else null,
                        ambiguityDetail = if (contact != null) candidate.title else null,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
    )
}
