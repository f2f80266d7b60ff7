/*
 * An activity that lets its window draw edge to edge with dark system-bar icons, then hands all UI
 * to the FieldRoot composable.
 */
package com.ixvetix.field

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With false, content draws behind the status and navigation bars, so FieldRoot has to
        // apply insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
        setContent {
            FieldRoot()
        }
    }
}
