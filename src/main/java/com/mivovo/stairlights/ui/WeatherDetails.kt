/*
 * Shows a centred 12-hour clock, a date line and an optional weather line, all taken from one
 * Status. The time comes from live.ep and is read in UTC, not the device zone.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivovo.stairlights.net.Status

import java.util.Calendar
import java.util.TimeZone

@Composable
fun ColumnScope.WeatherDetails(live: Status) {
    // live.ep is multiplied by 1000, so it is taken as seconds. For example, ep = 0 gives hour 0
    // and minute 0, which shows "12:00 AM".
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = live.ep * 1000L }
    // Hours 0 and 12 both map to 12. For example, 13 becomes 1 and is marked PM, while 0 becomes
    // 12 and is marked AM.
    val h = cal.get(Calendar.HOUR_OF_DAY); val h12 = if (h % 12 == 0) 12 else h % 12
    val ampm = if (h >= 12) "PM" else "AM"
    Text("%d:%02d %s".format(h12, cal.get(Calendar.MINUTE), ampm),
        fontSize = 32.sp, color = T.fg, fontWeight = FontWeight.Bold, fontFamily = T.font,
        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    // Calendar.DAY_OF_WEEK runs from 1 to 7, so it is shifted down by one for the array index.
    // Calendar.MONTH already starts at 0.
    Text("%s, %d %s %d".format(K.WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK)-1],
        cal.get(Calendar.DAY_OF_MONTH), K.MONTHS[cal.get(Calendar.MONTH)],
        cal.get(Calendar.YEAR)),
        fontSize = 14.sp, color = T.dim, fontFamily = T.font,
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp), textAlign = TextAlign.Center)
    // A negative live.wxc hides the whole weather line. A negative live.hum or live.wnd, or an
    // empty live.cty, drops only its own segment.
    if (live.wxc >= 0) {
        val wx = buildString {
            append("${K.wxIcon(live.wxc)} ${K.wxWord(live.wxc)} ${live.wxt}\u00B0C")
            if (live.hum >= 0) append(" \u2022 \uD83D\uDCA7${live.hum}%")
            if (live.wnd >= 0) append(" \u2022 ${live.wnd}km/h ${K.windDir(live.wdr)}")
            if (live.cty.isNotEmpty()) append(" \u2022 ${live.cty}")
        }
        Text(wx, fontSize = 15.sp, color = T.org, fontFamily = T.font,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp), textAlign = TextAlign.Center)
    }
}
