/*
 * Wraps the app in the Material theme and hands it a FieldViewModel obtained through viewModel().
 */
package com.ixvetix.field

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvetix.field.ui.FieldApp

@Composable
fun FieldRoot() {
    MaterialTheme { FieldApp(viewModel<FieldViewModel>()) }
}
