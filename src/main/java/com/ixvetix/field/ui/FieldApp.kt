/*
 * Composes the whole field app from a FieldViewModel. It gathers the view model's flows as
 * lifecycle-aware state and shows a loading spinner until the session check finishes, then a login
 * screen, then one of three pages. Page choice, a stop picked on the map and the last device
 * position are local Compose state here, not view-model state. The screens receive view-model
 * functions as callbacks, so their actions flow back into the view model, whose flows then drive
 * the next recomposition.
 */
package com.ixvetix.field.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.ixvetix.field.FieldViewModel
import com.ixvetix.field.data.VisitStopDto
import java.time.LocalDate

@Composable
fun FieldApp(viewModel: FieldViewModel) {
    val context = LocalContext.current
    val sessionChecked by viewModel.sessionChecked.collectAsStateWithLifecycle()
    val authenticated by viewModel.authenticated.collectAsStateWithLifecycle()
    val route by viewModel.route.collectAsStateWithLifecycle()
    val materials by viewModel.materials.collectAsStateWithLifecycle()
    val pendingCount by viewModel.pendingCount.collectAsStateWithLifecycle()
    val failedCount by viewModel.failedCount.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val photos by viewModel.photos.collectAsStateWithLifecycle()
    val visitMaterials by viewModel.visitMaterials.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()
    val provinces by viewModel.provinces.collectAsStateWithLifecycle()
    val districts by viewModel.districts.collectAsStateWithLifecycle()
    // Held with remember only, so the chosen page survives recomposition but not a configuration
    // change, and starts on ROUTE.
    var page by remember { mutableStateOf(FieldPage.ROUTE) }
    // Set when a stop is tapped on the map page and handed to RouteScreen, which clears it through
    // its callback once consumed.
    var pendingMapStop by remember { mutableStateOf<VisitStopDto?>(null) }
    // Holds latitude then longitude, stays null until a fix arrives, and is written both by the
    // permission callback and by locate.
    var currentLocation by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val locationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    // Runs after the permission dialog; either fine or coarse access is enough to request a fix,
    // and a refusal leaves the position unchanged.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (
            permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) {
            // Only a successful, non-null location updates state; a null result keeps the previous
            // position.
            locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener { location ->
                if (location != null) currentLocation = location.latitude to location.longitude
            }
        }
    }

    // Reads the current position, asking for location permission first when none is granted.
    fun locate() {
        val hasFine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // With permission already granted the fix is requested at once, otherwise the launcher
        // asks for both permissions and its callback does the request.
        if (hasFine || hasCoarse) locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener { location ->
            if (location != null) currentLocation = location.latitude to location.longitude
        } else locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    // Keyed on authenticated, so the provinces and the route reload each time login succeeds; the
    // effect does nothing when authenticated turns false.
    LaunchedEffect(authenticated) { if (authenticated) { viewModel.loadProvinces(); viewModel.refresh() } }
    Surface(modifier = Modifier.fillMaxSize().safeDrawingPadding(), color = MaterialTheme.colorScheme.background) {
        // Branch order matters: the session check and login gate every page, so page is only
        // consulted once authenticated.
        when {
            !sessionChecked -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            !authenticated -> LoginScreen(message, viewModel::login, viewModel::dismissMessage)
            page == FieldPage.ROUTE -> RouteScreen(
                route,
                materials,
                photos,
                visitMaterials,
                currentLocation,
                pendingCount,
                failedCount,
                message,
                pendingMapStop,
                { pendingMapStop = null },
                viewModel::startRoute,
                viewModel::updateVisit,
                viewModel::endRoute,
                viewModel::loadVisitDetails,
                viewModel::addPhoto,
                viewModel::addMaterial,
                ::locate,
                { page = FieldPage.MAP },
                {
                    page = FieldPage.HISTORY
                    // LocalDate.toString gives the ISO year-month-day form, so history opens on
                    // today's visits.
                    val today = LocalDate.now().toString()
                    viewModel.loadHistory(today)
                },
                viewModel::retryFailed,
                viewModel::logout
            )
            // Choosing a stop stores it and switches back to the route page, where RouteScreen
            // receives it as pendingMapStop.
            page == FieldPage.MAP -> RouteMapScreen(route, { page = FieldPage.ROUTE }) { pendingMapStop = it; page = FieldPage.ROUTE }
            else -> HistoryScreen(history, provinces, districts, viewModel::loadDistricts, viewModel::loadHistory) { page = FieldPage.ROUTE }
        }
    }
}

/**
 * Pages reachable after login; any value other than ROUTE and MAP falls to the history screen.
 */
private enum class FieldPage {
    ROUTE,
    MAP,
    HISTORY,
}
