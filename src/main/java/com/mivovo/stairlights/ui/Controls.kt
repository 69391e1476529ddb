/*
 * Provides shared Compose building blocks for the app's screens: cards, rows, labels, text fields,
 * buttons and a few interactive controls, all styled through fields of T. Most of them are thin
 * wrappers that fix padding and style, and several reuse Strong and CardShape so that cards and
 * rows line up. The interactive ones keep a little remembered state per call site. SliderRow holds
 * a local value that it brings back in line with the reported one after a touch, SelectRow holds
 * whether its menu is open, BigButton and tapDim animate from a press state, and HoldButton
 * repeats its step while it is held.
 */
package com.mivovo.stairlights.ui

import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * GlassCard, RedRow, BigButton and OfflineNotice all clip, fill and border with this one shape, so
 * their corners match.
 */
private val CardShape = RoundedCornerShape(14.dp)

/** SemiBold text in the app font. */
@Composable
private fun Strong(text: String, color: Color, size: Int, modifier: Modifier = Modifier) =
    Text(text, modifier, color = color, fontSize = size.sp, fontWeight = FontWeight.SemiBold, fontFamily = T.font)

/**
 * The 4 dp start inset sets the header text slightly in from the card edge below it.
 */
@Composable
fun SectionHeader(text: String) =
    Strong(text, T.dim, T.Footnote, Modifier.padding(start = 4.dp, top = 22.dp, bottom = 8.dp))

/**
 * clip comes before background, so the fill is cut to the rounded shape. The border is then drawn
 * on top, using the same shape.
 */
@Composable
fun GlassCard(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().clip(CardShape).background(T.cardBrush).border(1.dp, T.cardBorder, CardShape),
        content = content)

/** Label left, value right; weighted children take the spare width. */
@Composable
fun ListRow(content: @Composable RowScope.() -> Unit) {
    // With two children, SpaceBetween pushes them to opposite ends. A weighted child takes up all
    // the free space, so nothing is left for the arrangement to spread.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        content = content)
}

/**
 * This is the stacked counterpart of ListRow, for children laid out top to bottom.
 */
@Composable
fun StackRow(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), content = content)

/**
 * The 16 dp start inset matches the rows' horizontal padding, so the line begins under the row
 * text and runs to the card's far edge.
 */
@Composable
fun CardDivider() =
    Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(T.sep))

// Not a RowScope extension: some rows call it without that receiver; ListRow spaces it.
@Composable
fun RowLabel(text: String) = Strong(text, T.fg, T.Callout, Modifier.padding(end = 12.dp))

/**
 * End alignment keeps the value flush right when the text gets more width than it needs.
 */
@Composable
fun RowValue(text: String, color: Color = T.dim) =
    Text(text, color = color, fontSize = T.Subhead.sp, fontFamily = T.font, style = T.Num, textAlign = TextAlign.End)

/**
 * The fixed 18 sp line height spaces multi-line captions evenly, whatever size T.Footnote
 * supplies.
 */
@Composable
fun Caption(text: String, color: Color = T.mut, modifier: Modifier = Modifier) =
    Text(text, modifier, color = color, fontSize = T.Footnote.sp, lineHeight = 18.sp, fontFamily = T.font)

@Composable
fun FieldLabel(text: String, hint: String? = null, bottomPadding: Int) {
    // Both texts align by baseline, so label and hint share a text line even if their font sizes
    // differ.
    Row(Modifier.padding(bottom = bottomPadding.dp)) {
        Strong(text, T.fg, T.Subhead, Modifier.alignByBaseline())
        if (hint != null) Text(hint, Modifier.alignByBaseline().padding(start = 8.dp), color = T.faint,
            fontSize = T.Footnote.sp, fontFamily = T.font)
    }
}

/** Single-line field on a soft fill; [placeholder] shows while empty. */
@Composable
fun TextInput(
    value: String, onValueChange: (String) -> Unit, placeholder: String,
    modifier: Modifier = Modifier, textSize: Int = 15, password: Boolean = false,
) {
    // The clip, fill and border in the decoration all use this shape, so they share the same
    // rounded corners.
    val shape = RoundedCornerShape(10.dp)
    BasicTextField(
        value, onValueChange, modifier, singleLine = true,
        textStyle = TextStyle(color = T.fg, fontSize = textSize.sp, fontFamily = T.font),
        cursorBrush = SolidColor(T.acc),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { field ->
            Box(Modifier.clip(shape).background(T.fill).border(1.dp, T.hair, shape)
                .padding(horizontal = 12.dp, vertical = 11.dp)) {
                // The check reads value, not the field's own buffer, so the placeholder follows
                // whatever the caller hands back from onValueChange. It vanishes with the first
                // character.
                if (value.isEmpty()) Text(placeholder, color = T.faint, fontSize = textSize.sp, fontFamily = T.font, maxLines = 1)
                // field() draws the editable text and cursor. It is called after the placeholder,
                // in the same Box, so the typed text is drawn on top.
                field()
            }
        },
    )
}

@Composable
fun TintButton(
    text: String, modifier: Modifier = Modifier, enabled: Boolean = true,
    bg: Color = T.tintFace, fg: Color = T.tintText, onClick: () -> Unit,
) {
    // The alpha applies to the whole box, so a disabled button fades both fill and text to 45%.
    // With enabled false, clickable ignores taps but still reports the Button role.
    Box(modifier.alpha(if (enabled) 1f else .45f).clip(RoundedCornerShape(12.dp)).background(bg)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
        Strong(text, fg, T.Subhead)
    }
}

@Composable
fun RedRow(label: String, onClick: () -> Unit) {
    // tapDim comes after the clip and before the padding, so the whole rounded box, padding
    // included, is the touch target.
    Box(Modifier.fillMaxWidth().clip(CardShape).background(T.cardBrush).border(1.dp, T.cardBorder, CardShape)
        .tapDim(onClick).padding(horizontal = 16.dp, vertical = 14.dp), contentAlignment = Alignment.Center) {
        Strong(label, T.redText, T.Callout)
    }
}

@Composable
fun FoldLink(text: String, open: Boolean, onToggle: () -> Unit) {
    // The top padding sits before tapDim and the inner padding after it. The 12 dp gap above is
    // therefore not tappable, while the 4 dp ring around the text is.
    Row(Modifier.padding(top = 12.dp).tapDim(onToggle).padding(horizontal = 4.dp, vertical = 4.dp)) {
        Text(text, color = T.link, fontSize = T.Subhead.sp, fontFamily = T.font)
        // The arrow shows the state: a down chevron while open and a right one while folded. The
        // two leading spaces set it apart from the text.
        Text(if (open) "  ⌄" else "  ›", color = T.link, fontSize = T.Subhead.sp, fontFamily = T.font)
    }
}

/** The stair-step mark and the app's name, centred at the foot of a screen. */
@Composable
fun BrandFooter() =
    Row(Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 8.dp), horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically) {
        // LogoDraw paints over a 14 dp square that has already been clipped to rounded corners and
        // filled with T.acc.
        Canvas(Modifier.size(14.dp).clip(RoundedCornerShape(4.dp)).background(T.acc), onDraw = LogoDraw)
        Spacer(Modifier.width(6.dp))
        Text("Stair Lights app", color = T.faint, fontSize = T.Caption2.sp, fontFamily = T.font)
    }

/** Label and value over a slider that keeps its own value while touched and shortly after. */
@Composable
fun SliderRow(
    label: String, valueText: String, value: Int, range: IntRange,
    onChange: (Int) -> Unit, onChangeFinished: (Int) -> Unit,
) {
    // dragging and lastTouch are handed to the slider's listeners and read by the effect below.
    // local is the value the thumb actually shows.
    val dragging = remember { mutableStateOf(false) }
    val lastTouch = remember { mutableStateOf(0L) }
    // local is seeded once from value. Later reported values reach it only through the effect
    // below.
    val local = remember { mutableStateOf(value.toFloat()) }
    // Follow the reported value 1.5 s after the last touch, so a poll doesn't snap the thumb back.
    LaunchedEffect(value, dragging.value) {
        // The wait is the time left until 1.5 s after the last touch, and a zero or negative delay
        // returns at once. For example, a touch at 10 000 ms and a new value at 10 600 ms wait 900
        // ms. Before any touch, lastTouch is 0, so the first value is taken at once. A change of
        // value or dragging restarts the effect and cancels any wait still pending.
        delay(lastTouch.value + 1500 - System.currentTimeMillis())
        // During a drag the thumb stays under the finger. The effect runs again when dragging
        // turns false.
        if (!dragging.value) local.value = value.toFloat()
    }
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Strong(label, T.fg, T.Callout, Modifier.weight(1f))
            Text(valueText, color = T.dim, fontSize = T.Subhead.sp, fontFamily = T.font, style = T.Num)
        }
        // The IntRange becomes a float range with no steps, so the thumb moves continuously
        // between range.first and range.last.
        Slider(
            value = local.value,
            onValueChange = SliderDragListener(onChange, dragging, lastTouch, local),
            onValueChangeFinished = SliderCommitListener(onChangeFinished, dragging, local),
            valueRange = range.first.toFloat()..range.last.toFloat(),
            modifier = Modifier.semantics { contentDescription = label },
            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = T.acc, inactiveTrackColor = T.fillStrong),
        )
    }
}

/** Label (+ sub caption) and the current option; a tap opens the option menu. */
@Composable
fun SelectRow(label: String, sub: String?, options: List<Pair<Int, String>>, value: Int, onChange: (Int) -> Unit) {
    // This one flag is shared by the open, close and content helpers below, so each row has its
    // own menu state.
    val open = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().tapDim(OpenSelectMenu(open)).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Strong(label, T.fg, T.Callout)
            if (sub != null) Caption(sub, T.faint)
        }
        // The menu anchors to this row of value and chevron.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This shows the label of the option whose key equals value. An unknown value shows
            // empty text; for example, options (0, Off) and (1, On) with value 1 show On.
            Text(options.firstOrNull { it.first == value }?.second ?: "", color = T.link,
                fontSize = T.Subhead.sp, fontFamily = T.font)
            Text("  ⌄", color = T.chevron, fontSize = T.Subhead.sp, fontFamily = T.font)
            // The menu is shown while open.value is true. Dismissal requests go to CloseSelectMenu
            // with the same flag.
            DropdownMenu(open.value, CloseSelectMenu(open), containerColor = T.menu) {
                // SelectMenuContent returns a function over ColumnScope, and it is invoked here
                // with the menu's own scope as receiver.
                SelectMenuContent(options, onChange, value, open)(this)
            }
        }
    }
}

/** Round ring button: [face] fill, [rim] edge, label and a status dot/hint below. */
@Composable
fun BigButton(
    kind: String, label: String, face: Color, rim: Color, modifier: Modifier = Modifier,
    sublabelColor: Color = T.offDot, hint: String? = null, disabled: Boolean = false, onPress: () -> Unit,
) {
    // One interaction source feeds both clickable and the press state, so the scale and fade
    // follow the same presses that trigger onPress.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // k and a are passed on as State objects, so the animated values are read where
    // PressableGraphicsLayer reads them, not at this point.
    val k = animateFloatAsState(if (pressed) .94f else 1f, label = "scale")
    val a = animateFloatAsState(if (pressed) .8f else 1f, label = "alpha")
    val haptic = LocalHapticFeedback.current
    // Any kind not listed here gets ♪.
    val glyph = when (kind) { "up" -> "▲"; "down" -> "▼"; "stop" -> "■"; "night" -> "☾"; "effect" -> "✦"; else -> "♪" }
    // The alpha dims a disabled button as a whole. The null indication turns off the ripple, which
    // leaves the scale, the fade and the haptic tick as the press feedback.
    Column(
        modifier.alpha(if (disabled) .4f else 1f).graphicsLayer(PressableGraphicsLayer(k, a))
            .clip(CardShape).background(T.bigBrush).border(1.dp, T.bigBorder, CardShape)
            .clickable(src, null, enabled = !disabled, role = Role.Button,
                onClick = PressableAction({ haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }, onPress))
            .padding(horizontal = 6.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(58.dp).clip(CircleShape).background(face).border(2.dp, rim, CircleShape),
            contentAlignment = Alignment.Center) {
            // The glyph uses the rim colour, so it matches the ring around it.
            Text(glyph, color = rim, fontSize = T.Title3.sp, fontFamily = T.font)
        }
        Strong(label, T.fg, T.Subhead, Modifier.padding(top = 8.dp, bottom = 5.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot always shows. The hint beside it appears only when one is given, and it
            // wraps to at most two lines.
            Box(Modifier.size(6.dp).clip(CircleShape).background(sublabelColor))
            if (hint != null) Text(hint, Modifier.padding(start = 4.dp), color = sublabelColor,
                fontSize = T.Caption2.sp, fontFamily = T.font, textAlign = TextAlign.Center, maxLines = 2)
        }
    }
}

/** Steps once on press, then every 120 ms after 400 ms while held. */
@Composable
fun HoldButton(label: String, modifier: Modifier = Modifier, contentDescription: String, onStep: () -> Unit) {
    // held is passed to holdButtonPress together with the press scope. Each change to it restarts
    // the effect below.
    val held = remember { mutableStateOf(false) }
    // rememberUpdatedState lets the running loop and the gesture call the latest onStep without
    // restarting when the caller passes a new lambda.
    val step by rememberUpdatedState(onStep)
    LaunchedEffect(held.value) {
        // When held turns false, the effect is cancelled at its current delay, which ends the
        // repeats. A 0.9 s hold steps at 0 ms on touch, then at 400, 520, 640, 760 and 880 ms.
        if (held.value) { delay(400); while (true) { step(); delay(120) } }
    }
    // pointerInput is keyed on Unit, so the gesture block is set up only once. It still reaches
    // the newest onStep through step, and the first step fires on touch down, before release.
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(if (held.value) T.fillStrong else T.tintFace)
        .semantics { this.contentDescription = contentDescription; role = Role.Button }
        .pointerInput(Unit) { detectTapGestures(onPress = { step(); holdButtonPress(held, it) }) }
        .padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        Strong(label, T.tintText, T.Callout)
    }
}

/** Click without ripple: dims while pressed and ticks. */
fun Modifier.tapDim(onClick: () -> Unit): Modifier = composed {
    // composed gives each use of the modifier its own remembered interaction source and animation.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val a = animateFloatAsState(if (pressed) .5f else 1f, label = "dim")
    val haptic = LocalHapticFeedback.current
    // The graphics layer comes before clickable, so the whole clickable area fades to 50% while
    // pressed.
    graphicsLayer(TapDimGraphicsLayer(a)).clickable(src, null,
        onClick = TapDimAction({ haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }, onClick))
}

/** True when the system animator scale is off. */
@Composable
fun rememberStillness(): Boolean {
    val ctx = LocalContext.current
    // 1 is the default when the setting is missing. The result is remembered per context, so the
    // setting is read again only when the context changes.
    return remember(ctx) { Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f }
}

/** Warning card shown while the controller doesn't answer; a tap goes back to the chooser. */
@Composable
fun OfflineNotice(name: String?, detail: String, heardOnWifi: Boolean, onClick: () -> Unit) {
    // The semantics come before tapDim, so the properties from OfflineNoticeSemantics apply to the
    // whole tappable card.
    Column(Modifier.padding(top = 12.dp).fillMaxWidth().clip(CardShape).background(T.warnFace)
        .border(1.dp, T.warnEdge, CardShape).semantics(properties = OfflineNoticeSemantics).tapDim(onClick)
        .padding(horizontal = 16.dp, vertical = 13.dp)) {
        // A null name falls back to the generic wording.
        Strong("${name ?: "The controller"} is not answering", T.warnText, T.Subhead)
        Caption(detail, T.dim, Modifier.padding(top = 3.dp))
        // heardOnWifi chooses between two explanations: present on this network but unreachable,
        // or switched off or elsewhere.
        Caption(
            if (heardOnWifi) "Heard on this Wi-Fi lately: it is on this network, but the app can't reach it."
            else "It may be switched off, or on another network.",
            T.dim, Modifier.padding(top = 6.dp),
        )
        Strong("Tap to choose a controller", T.warnText, T.Footnote, Modifier.padding(top = 8.dp))
    }
}
