/*
 * Shows a full-screen waiting view while a controller is searched for, with a spinner and a status
 * line that names the target when the caller knows it. The screen keeps no state of its own: the
 * caller supplies the name and decides what the manual-choice callback does.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ConnectingScreen(lookingFor: String?, onManual: () -> Unit) {
    // The system-bar paddings come before the horizontal padding, so content stays clear of the
    // status and navigation bars.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one after the status text both have weight 1, so leftover height
        // splits evenly and the logo-to-status group sits centred.
        Spacer(Modifier.weight(1f))
        Logo(size = 64)
        Spacer(Modifier.height(18.dp))
        Text("Stair Lights", color = T.fg, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = T.font)
        Text("by Northwind Labs", color = T.mut, fontSize = 12.sp, fontFamily = T.font)
        Spacer(Modifier.height(40.dp))
        CircularProgressIndicator(Modifier.size(30.dp), color = T.acc, strokeWidth = 3.dp)
        Spacer(Modifier.height(16.dp))
        // A null name falls back to the generic wording; "Hall" would show "Looking for Hall…".
        Text(
            if (lookingFor != null) "Looking for $lookingFor…" else "Looking for your controller…",
            color = T.dim, fontSize = 15.sp, fontFamily = T.font, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.weight(1f))
        TintButton(
            text = "Choose manually", modifier = Modifier.fillMaxWidth(), onClick = { onManual() },
            bg = T.s2, fg = T.mut,
        )
        BrandFooter()
        Spacer(Modifier.height(30.dp))
    }
}
