/*
 * Draws the license part of a card from the live status. It shows a controller license row when
 * lic is 0, a display license section when dl is nonzero and dlic is not 1, and a result caption.
 * The text fields and both buttons share the code, dcode, msg and msgOk states with their click
 * handlers. The handlers write back the typed codes and the outcome of a send, so the next
 * recomposition shows the new caption. Whether the display field appears depends on dlic and on
 * the showDisplayLic flag toggled by the link.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.stairlights.AppState
import com.mivovo.stairlights.net.Status
import kotlinx.coroutines.CoroutineScope

internal class LicenseCardContent(
    private val live: Status,
    private val code: MutableState<String>,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val msgOk: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val showDisplayLic: MutableState<Boolean>,
    private val dcode: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            // The controller row is drawn only when lic is exactly 0; any other value hides it.
            if (live.lic == 0) {
                FieldLabel("Controller License", bottomPadding = 8)
                // The field takes the room left beside the button.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextInput(
                        value = code.codeOf(),
                        onValueChange = LicenseCodeChange(code),
                        placeholder = "Paste license code",
                        modifier = Modifier.weight(1f),
                        textSize = 13
                    )
                    Spacer(Modifier.width(9.dp))
                    // Save gets the same code, msg and msgOk states, so its result appears in the
                    // caption below.
                    TintButton(
                        text = "Save",
                        onClick = LicenseSubmitClick(scope, code, app, msgOk, msg)
                    )
                }
            }

            // Example: with dl = 1, dlic = 0 shows the link, dlic = 2 shows the label and field at
            // once, and dlic = 1 hides the whole section.
            if (live.dl != 0 && live.dlic != 1) {
                // The gap is added only when the controller row sits above this section.
                if (live.lic == 0) Spacer(Modifier.height(14.dp))
                if (live.dlic == 2) {
                    // The code field is always shown in this state.
                    FieldLabel("Display License", bottomPadding = 8)
                } else {
                    // Otherwise a link reveals the code field.
                    Text(
                        "Enter display license code",
                        color = T.link,
                        fontSize = 13.sp,
                        fontFamily = T.font,
                        modifier = Modifier.clickableNoRipple(ToggleDisplayLic(showDisplayLic))
                    )
                }
                // A dlic of 2 overrides the toggle, so the field stays visible even while
                // showDisplayLic is false.
                if (showDisplayLic.showDisplayLicOf() || live.dlic == 2) {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextInput(
                            value = dcode.dcodeOf(),
                            onValueChange = DcodeChange(dcode),
                            placeholder = "Paste display code",
                            modifier = Modifier.weight(1f),
                            textSize = 13
                        )
                        Spacer(Modifier.width(9.dp))
                        TintButton(
                            text = "Send",
                            onClick = SendDisplayCode(scope, dcode, app, msgOk, msg)
                        )
                    }
                }
            }

            // An empty message hides the caption. Save and Send share this one msg, so whichever
            // finished last is shown.
            if (msg.msgOf().isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Caption(
                    text = msg.msgOf(),
                    color = if (msgOk.msgOkOf()) T.grn else T.redText
                )
            }
        }
    }
}

// Readers and writers for the card's states.
internal fun MutableState<String>.codeOf() = value
/**
 * Each accessor just reads or writes value. The names only mark which card state is meant, so
 * nothing stops their use on another state of the same type.
 */
internal fun MutableState<String>.dcodeOf() = value
internal fun MutableState<String>.setDcode(v: String) { value = v }
internal fun MutableState<String>.msgOf() = value
internal fun MutableState<String>.setMsg(v: String) { value = v }
internal fun MutableState<Boolean>.msgOkOf() = value
internal fun MutableState<Boolean>.setMsgOk(v: Boolean) { value = v }
internal fun MutableState<Boolean>.showDisplayLicOf() = value
