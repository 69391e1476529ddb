package com.mivovo.stairlights

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import com.mivovo.stairlights.ui.ReadingColumn
import com.mivovo.stairlights.ui.StairBackground
import com.mivovo.stairlights.ui.T

/**
 * Entry activity: picks light or dark colours from the system setting and hosts the whole UI.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()
        installSplashScreen()

        setContent {
            // isSystemInDarkTheme is composable, so this must run inside setContent; it is re-read
            // when the system theme changes.
            T.light = !isSystemInDarkTheme()
            // Status- and navigation-bar icons follow the same light/dark
            // as the app.
            val ctrl = WindowCompat.getInsetsController(window, window.decorView)
            ctrl.isAppearanceLightStatusBars = T.light
            ctrl.isAppearanceLightNavigationBars = T.light
            // These colours read T.light, which must be set first. Surface and surfaceContainer
            // share one colour so both kinds of container look alike.
            val colors = if (T.light) lightColorScheme(primary = T.acc, background = T.bg, surface = Color(0xFFFFFFFF), onSurface = T.fg, surfaceContainer = Color(0xFFFFFFFF))
                         else darkColorScheme(primary = T.acc, background = T.bg, surface = Color(0xFF15161A), onSurface = T.fg, surfaceContainer = Color(0xFF15161A))
            // Background is outermost, so the reading column and App draw on top of it.
            MaterialTheme(colorScheme = colors) { StairBackground { ReadingColumn { App() } } }
        }
    }
}
