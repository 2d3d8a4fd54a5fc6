/*
 * Renders the full-screen add/edit form for a network and turns the edited values into a single
 * onSave call. The public NetworkEditDialog owns every MutableState and passes it in. Fields here
 * write straight into that caller state, and the Save button reads it all back when tapped. The
 * body picks an APRS, Meshtastic or MeshCore radio section by protocol, then adds a color picker
 * for networks that are neither Meshtastic nor APRS, a MeshCore pairing section and optional
 * actions. The actions only raise flags, and the matching confirmation dialogs, drawn after the
 * Surface, run the remove, pulse and contact callbacks.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.aprs.AprsRegion
import chat.ramble.viewmodel.RailViewModel

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Lays out and wires the controls, holding no form state of its own beyond the confirmation flags.
 * The onSave callback takes twelve positional arguments: name, type, region, spread factor,
 * frequency, bandwidth, power, public name, public key, color, community and baud. Both save
 * branches must keep that order, because the compiler only checks types and several neighbouring
 * arguments share them.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun NetworkEditDialog(
    existing: Network?,
    onDismiss: () -> Unit,
    isAprs: Boolean,
    aprsFrequencyHz: Long?,
    onSave: (name: String?, type: Int?, region: Int, sf: Int, frequencyHz: Long, bandwidthHz: Int?, power: Int?, publicName: String?, publicKey: ByteArray?, color: Int?, community: String?, baudRate: Int?) -> Unit,
    onRemove: (() -> Unit)?,
    bandwidthHzState: MutableState<Int>,
    spreadFactorState: MutableState<Int>,
    isMeshtastic: Boolean,
    canSave: Boolean,
    nameState: MutableState<String>,
    colorState: MutableState<Int?>,
    communityState: MutableState<String>,
    baudState: MutableState<Int?>,
    hasPublicState: MutableState<Boolean>,
    publicPskB64State: MutableState<String>,
    frequencyTextState: MutableState<String>,
    regionState: MutableState<Int>,
    publicNameState: MutableState<String>,
    derivedPreset: String,
    protocol: NodeProtocol?,
    derivedSlot: Int?,
    aprsRegion: AprsRegion?,
    railVm: RailViewModel?,
    onRemoveContacts: ((preserveFavorites: Boolean) -> Unit)?,
    onPulse: ((Boolean) -> Unit)?,
) {
    // Confirmation flags start false and are local to this composable. The action buttons only set
    // them, and the dialogs at the end of the function read and clear them.
    val showDeactivateConfirmState = remember { mutableStateOf(false) }
    val showRemoveContactsConfirmState = remember { mutableStateOf(false) }
    // Defaults to keeping favorites. It is remembered here rather than inside the dialog, so the
    // checkbox choice survives closing and reopening the remove-contacts prompt while this form
    // stays composed.
    val preserveFavoritesState = remember { mutableStateOf(true) }
    val showDeleteConfirmState = remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxSize(),
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(if (existing == null || existing.id.isEmpty()) "Add Network" else "Edit Network")
                    },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.Close, contentDescription = "Cancel")
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = {
                                if (isAprs) {
                                    // APRS saves only the trimmed name and the fixed APRS
                                    // frequency, whatever the other states hold. Type is null,
                                    // region and spread factor are 0, a missing aprsFrequencyHz is
                                    // sent as 0, and every LoRa, color and pairing field is null.
                                    onSave(
                                        nameState.value.take(32),
                                        null,
                                        0,
                                        0,
                                        aprsFrequencyHz ?: 0L,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                    )
                                    // Returning here stops the LoRa path below from also firing,
                                    // so one tap produces exactly one onSave. That path parses the
                                    // frequency text as megahertz and scales it to hertz, so
                                    // "869.525" becomes 869525000 and blank or unparsable text
                                    // becomes 0.
                                    return@TextButton
                                }
                                val freqHz = (frequencyTextState.value.toDoubleOrNull()?.times(1_000_000))?.toLong() ?: 0L
                                onSave(
                                    nameState.value.take(32),
                                    if (isMeshtastic) 0 else 1,
                                    regionState.value,
                                    spreadFactorState.value,
                                    freqHz,
                                    bandwidthHzState.value,
                                    null,
                                    if (hasPublicState.value) publicNameState.value.ifBlank { null } else null,
                                    if (hasPublicState.value && publicPskB64State.value.isNotBlank()) {
                                        // Type is 0 for Meshtastic and 1 otherwise. The public
                                        // name is dropped when blank or when the public channel is
                                        // off. Only a non-blank key with the public channel on is
                                        // decoded from Base64, after surrounding whitespace is
                                        // trimmed.
                                        @OptIn(ExperimentalEncodingApi::class)
                                        Base64.decode(publicPskB64State.value.trim())
                                    } else {
                                        // Pairing off sends a null key and a null public name.
                                        // Meshtastic always sends no color, blank community is sent
                                        // as null, power is always null, and baud passes through
                                        // unchanged, including null.
                                        null
                                    },
                                    if (isMeshtastic) null else colorState.value,
                                    communityState.value.ifBlank { null },
                                    baudState.value,
                                )
                            },
                            enabled = canSave,
                        ) {
                            Text("Save")
                        }
                    },
                    colors =
                        TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        ),
                )
            },
        ) { innerPadding ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Name (always shown)
                OutlinedTextField(
                    value = nameState.value,
                    onValueChange = { nameState.value = it.take(32) },
                    label = { Text("Name") },
                    supportingText = { Text("${nameState.value.length}/32 - shown in all views") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions =
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            keyboardType = KeyboardType.Ascii,
                        ),
                )

                // ── APRS section ─────────────────────────────────────────────────────────
                if (isAprs && aprsRegion != null) {
                    // This branch needs a resolved aprsRegion. If it is null, the Meshtastic and
                    // MeshCore checks are tried instead, so with isAprs set no radio section may
                    // show.
                    AprsFrequencySection(aprsFrequencyHz, aprsRegion)
                    AprsInfoText()
                } else if (isMeshtastic) {
                    // Meshtastic gets derivedSlot, computed by the caller from the frequency text
                    // and the view model. It gets no preset string.
                    MeshtasticReadOnlySection(
                        frequencyTextState = frequencyTextState,
                        regionState = regionState,
                        bandwidthHzState = bandwidthHzState,
                        spreadFactorState = spreadFactorState,
                        nameState = nameState,
                        derivedSlot = derivedSlot,
                    )
                } else if (protocol == NodeProtocol.MESHCORE) {
                    // MeshCore gets derivedPreset instead, the same string the caller uses to
                    // decide canSave. An empty preset here therefore also means the Save button is
                    // disabled.
                    MeshcoreRadioSection(
                        frequencyTextState,
                        regionState,
                        bandwidthHzState,
                        spreadFactorState,
                        nameState,
                        derivedPreset,
                    )
                }

                // ── Color picker (non-Meshtastic LoRa networks) ──────────────────────
                if (!isMeshtastic && !isAprs) {
                    // Color controls appear for every protocol except Meshtastic and APRS. This
                    // matches the save path, which sends no color for Meshtastic and APRS
                    // instead of colorState.
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

                    Text(
                        "Color",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                    // null = No color (the protocol default); a palette ARGB = preset; any other ARGB = custom.
                    val currentCustom = colorState.value?.let { it !in chat.ramble.domain.model.NetworkColors.PALETTE }
                    // currentCustom is null when no color is stored.
                    val isNone = colorState.value == null
                    // The picker starts open only when the stored color is already custom. It is
                    // remembered without a key, so later colorState changes never open or close
                    // it; only the swatch clicks do.
                    var showColorPicker by remember { mutableStateOf(currentCustom == true) }

                    FlowRow(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Empty/none option
                        Box(
                            modifier =
                                Modifier
                                    .size(36.dp)
                                    .clickable {
                                        // Choosing none stores null (the protocol default) and
                                        // hides the picker. This swatch shows as selected while
                                        // isNone holds.
                                        colorState.value = null
                                        showColorPicker = false
                                    }.then(
                                        if (isNone) {
                                            // The ring is placed before background in the chain,
                                            // so it is drawn over the filled circle rather than
                                            // hidden by it.
                                            Modifier.border(
                                                3.dp,
                                                MaterialTheme.colorScheme.onSurface,
                                                CircleShape,
                                            )
                                        } else {
                                            Modifier
                                        },
                                    ).background(
                                        MaterialTheme.colorScheme.surfaceContainerHighest,
                                        CircleShape,
                                    ),
                        )
                        // Preset palette
                        chat.ramble.domain.model.NetworkColors.PALETTE.forEach { argb ->
                            val color = Color(argb)
                            // Preset entries are stored as their ARGB value, as NetworkColors
                            // resolves them.
                            val isSelected = colorState.value == argb
                            Box(
                                modifier =
                                    Modifier
                                        .size(36.dp)
                                        .clickable {
                                            // Picking a preset replaces any custom color and
                                            // closes the picker, so its slider states are
                                            // discarded.
                                            colorState.value = argb
                                            showColorPicker = false
                                        }.then(
                                            if (isSelected) {
                                                Modifier.border(
                                                    3.dp,
                                                    MaterialTheme.colorScheme.onSurface,
                                                    CircleShape,
                                                )
                                            } else {
                                                Modifier
                                            },
                                        ).background(color, CircleShape),
                            )
                        }
                        // Custom color option
                        Box(
                            modifier =
                                Modifier
                                    .size(36.dp)
                                    .clickable {
                                        // Opening the picker leaves colorState unchanged until a
                                        // strip is touched. This swatch's ring therefore stays off
                                        // until then, unless the stored value was already custom.
                                        showColorPicker = true
                                    }.then(
                                        if (currentCustom == true) {
                                            Modifier.border(
                                                3.dp,
                                                MaterialTheme.colorScheme.onSurface,
                                                CircleShape,
                                            )
                                        } else {
                                            Modifier
                                        },
                                    ).background(
                                        Brush.sweepGradient(
                                            listOf(
                                                Color(0xFFFF0000),
                                                Color(0xFFFFFF00),
                                                Color(0xFF00FF00),
                                                Color(0xFF00FFFF),
                                                Color(0xFF0000FF),
                                                Color(0xFFFF00FF),
                                                Color(0xFFFF0000),
                                            ),
                                        ),
                                        CircleShape,
                                    ),
                        )
                    }

                    // Every tap or drag on the strips writes colorState as an opaque ARGB. Any
                    // interaction therefore turns the network's color into a custom one, even if
                    // it started as a preset or none.
                    if (showColorPicker) {
                        val initHsv =
                            remember(colorState.value) {
                                // The initial HSV is read from colorState's low three bytes, with
                                // no color treated as 0. The none sentinel has zero low bytes and
                                // so also starts from black. Because of the key, this recomputes
                                // whenever colorState changes.
                                val argb = colorState.value ?: 0
                                val r = (argb shr 16) and 0xFF
                                val g = (argb shr 8) and 0xFF
                                val b = argb and 0xFF
                                val max = maxOf(r, g, b).toFloat()
                                val min = minOf(r, g, b).toFloat()
                                val delta = max - min
                                // Hue is in degrees, and grey (delta 0) gets hue 0. The red branch
                                // adds 360 and takes the remainder so negative results wrap. For
                                // example, r 255, g 128, b 0 gives max 255, delta 255 and hue 60 ×
                                // 128/255 ≈ 30.1.
                                val h =
                                    when {
                                        delta == 0f -> {
                                            0f
                                        }

                                        max == r.toFloat() -> {
                                            ((60 * ((g - b) / delta) + 360) % 360)
                                        }

                                        max == g.toFloat() -> {
                                            (60 * ((b - r) / delta) + 120)
                                        }

                                        else -> {
                                            (60 * ((r - g) / delta) + 240)
                                        }
                                    }
                                // Saturation is delta over max, guarded so black gives 0 instead
                                // of dividing by zero. Value is max scaled to 0..1, so the example
                                // above gives s 1 and v 1.
                                val s = if (max == 0f) 0f else delta / max
                                val v = max / 255f
                                Triple(h, s, v)
                            }
                        // The slider positions are remembered without a key, so they take initHsv
                        // only when the picker enters composition. Writes from the strips do not
                        // reset them. Closing and reopening the picker rebuilds them from the
                        // current color.
                        val hue = remember { mutableFloatStateOf(initHsv.first) }
                        val sat = remember { mutableFloatStateOf(initHsv.second) }
                        val bright = remember { mutableFloatStateOf(initHsv.third) }
                        // Recomputed on every recomposition from the three slider states, so the
                        // swatch follows drags immediately.
                        val previewColor = hsvToColor(hue.floatValue, sat.floatValue, bright.floatValue)

                        Column(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Preview swatch
                            Box(
                                modifier =
                                    Modifier
                                        .size(40.dp)
                                        .align(Alignment.CenterHorizontally)
                                        .background(previewColor, CircleShape),
                            )

                            // Hue strip
                            Text(
                                "Hue",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Track width in pixels, set by onSizeChanged, turns a touch x into a
                            // fraction of the strip. It is 0 until the first layout.
                            var hueTrackWidth by remember { mutableIntStateOf(0) }
                            // Thirteen stops, from 0 to 360 degrees in 30-degree steps at full
                            // saturation and value, spread evenly across the strip.
                            val hueRainbow =
                                Brush.horizontalGradient(
                                    (0..360 step 30).map { h -> hsvToColor(h.toFloat(), 1f, 1f) },
                                )
                            Canvas(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(24.dp)
                                        .onSizeChanged { hueTrackWidth = it.width }
                                        .pointerInput(Unit) {
                                            // Taps and drags use separate pointerInput blocks with
                                            // the same mapping: x over track width times 360,
                                            // clamped to 0..360. On a 720-pixel strip, a touch at
                                            // 180 sets hue 90. The handlers are keyed on Unit but
                                            // read the state objects, so they see current values
                                            // without restarting.
                                            detectTapGestures { offset ->
                                                hue.floatValue =
                                                    (offset.x / hueTrackWidth * 360f).coerceIn(0f, 360f)
                                                // ORing in 0xFF000000 forces alpha to opaque
                                                // whatever toArgb returns, and toInt keeps the low
                                                // 32 bits. The stored value is therefore one that
                                                // currentCustom recognises.
                                                colorState.value =
                                                    (0xFF000000L or hsvToColor(hue.floatValue, sat.floatValue, bright.floatValue).toArgb().toLong()).toInt()
                                            }
                                        }.pointerInput(Unit) {
                                            // The drag handler uses the pointer's absolute
                                            // position, not the drag amount, so the hue jumps to
                                            // wherever the finger is. Positions past either end
                                            // clamp to 0 or 360.
                                            detectDragGestures { change, _ ->
                                                hue.floatValue =
                                                    (change.position.x / hueTrackWidth * 360f).coerceIn(0f, 360f)
                                                colorState.value =
                                                    (0xFF000000L or hsvToColor(hue.floatValue, sat.floatValue, bright.floatValue).toArgb().toLong()).toInt()
                                            }
                                        },
                            ) {
                                // The marker line sits at hue/360 of the drawn width. Reading the
                                // hue state inside the draw block makes the canvas redraw as it
                                // changes.
                                drawRect(hueRainbow)
                                drawLine(
                                    color = Color.White,
                                    start = Offset(hue.floatValue / 360f * size.width, 0f),
                                    end = Offset(hue.floatValue / 360f * size.width, size.height),
                                    strokeWidth = 3.dp.toPx(),
                                )
                            }

                            // Saturation strip
                            Text(
                                "Saturation",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            var satTrackWidth by remember { mutableIntStateOf(0) }
                            Canvas(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(24.dp)
                                        .onSizeChanged { satTrackWidth = it.width }
                                        .pointerInput(Unit) {
                                            // Saturation maps x straight to 0..1, so 540 pixels on
                                            // a 720-pixel track gives 0.75. Hue and brightness
                                            // keep their current values in the written color.
                                            detectTapGestures { offset ->
                                                sat.floatValue = (offset.x / satTrackWidth).coerceIn(0f, 1f)
                                                colorState.value =
                                                    (0xFF000000L or hsvToColor(hue.floatValue, sat.floatValue, bright.floatValue).toArgb().toLong()).toInt()
                                            }
                                        }.pointerInput(Unit) {
                                            detectDragGestures { change, _ ->
                                                sat.floatValue = (change.position.x / satTrackWidth).coerceIn(0f, 1f)
                                                colorState.value =
                                                    (0xFF000000L or hsvToColor(hue.floatValue, sat.floatValue, bright.floatValue).toArgb().toLong()).toInt()
                                            }
                                        },
                            ) {
                                // The gradient runs from white to the current hue at full
                                // strength, so it repaints when hue changes. The grey marker sits
                                // at saturation times the width.
                                drawRect(Brush.horizontalGradient(listOf(Color.White, hsvToColor(hue.floatValue, 1f, 1f))))
                                drawLine(
                                    color = Color.Gray,
                                    start = Offset(sat.floatValue * size.width, 0f),
                                    end = Offset(sat.floatValue * size.width, size.height),
                                    strokeWidth = 3.dp.toPx(),
                                )
                            }

                            // Brightness strip
                            Text(
                                "Brightness",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            var brtTrackWidth by remember { mutableIntStateOf(0) }
                            Canvas(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(24.dp)
                                        .onSizeChanged { brtTrackWidth = it.width }
                                        .pointerInput(Unit) {
                                            // Brightness uses the same direct mapping, so the left
                                            // edge gives value 0 and always writes opaque black,
                                            // whatever the hue and saturation.
                                            detectTapGestures { offset ->
                                                bright.floatValue = (offset.x / brtTrackWidth).coerceIn(0f, 1f)
                                                colorState.value =
                                                    (0xFF000000L or hsvToColor(hue.floatValue, sat.floatValue, bright.floatValue).toArgb().toLong()).toInt()
                                            }
                                        }.pointerInput(Unit) {
                                            detectDragGestures { change, _ ->
                                                bright.floatValue = (change.position.x / brtTrackWidth).coerceIn(0f, 1f)
                                                colorState.value =
                                                    (0xFF000000L or hsvToColor(hue.floatValue, sat.floatValue, bright.floatValue).toArgb().toLong()).toInt()
                                            }
                                        },
                            ) {
                                // The gradient runs from black to the current hue and saturation
                                // at full value, so it reflects both of the other sliders.
                                drawRect(Brush.horizontalGradient(listOf(Color.Black, hsvToColor(hue.floatValue, sat.floatValue, 1f))))
                                drawLine(
                                    color = Color.White,
                                    start = Offset(bright.floatValue * size.width, 0f),
                                    end = Offset(bright.floatValue * size.width, size.height),
                                    strokeWidth = 3.dp.toPx(),
                                )
                            }
                        }
                    }
                }

                // ── MeshCore-specific fields (pairing, community, baud) ───────────────
                if (protocol == NodeProtocol.MESHCORE) {
                    // Pairing, community and baud fields are shown only for MeshCore. The LoRa
                    // save path still sends communityState and baudState for any protocol.
                    // hasPublicState decides whether the public name and key are sent.
                    MeshcorePairingSection(
                        hasPublicState,
                        publicNameState,
                        publicPskB64State,
                        communityState,
                        baudState,
                    )
                }

                // ── Actions (bottom of scroll) ────────────────────────────────────────
                if (railVm != null) {
                    // The actions section appears only when a view model is supplied. Its
                    // deactivate, remove-contacts and delete callbacks just set the confirmation
                    // flags, while onDismiss is passed through directly.
                    NetworkActionsSection(
                        existing = existing,
                        railVm = railVm,
                        onDismiss = onDismiss,
                        onDeactivate = { showDeactivateConfirmState.value = true },
                        onRemoveContacts = { showRemoveContactsConfirmState.value = true },
                        onDelete = { showDeleteConfirmState.value = true },
                    )
                }

                // Bottom spacer after the last section inside the scrolling column.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }

    // The confirmation dialogs are composed after the Surface so they layer above the form. Each
    // needs both its flag and a non-null callback, so a null callback suppresses that dialog even
    // after its button sets the flag.
    if (showRemoveContactsConfirmState.value && onRemoveContacts != null) {
        RemoveContactsConfirmDialog(onRemoveContacts, showRemoveContactsConfirmState, preserveFavoritesState)
    }

    if (showDeleteConfirmState.value && onRemove != null) {
        // Unlike remove-contacts, the delete dialog receives onDismiss as well as its action
        // callback and the flag it clears.
        DeleteNetworkConfirmDialog(showDeleteConfirmState, onDismiss, onRemove)
    }

    if (showDeactivateConfirmState.value && onPulse != null) {
        // Deactivation receives onPulse, a Boolean callback, together with onDismiss and its flag.
        DeactivateNetworkConfirmDialog(showDeactivateConfirmState, onDismiss, onPulse)
    }
}
