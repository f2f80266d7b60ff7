/*
 * Shows the day's route in this order: sync counters and navigation buttons, the route header with
 * progress and odometer, an odometer entry that starts or ends the route, and one card per stop in
 * stop order. Tapping a card makes it the single open stop and calls loadVisitDetails. Only the
 * open card composes StopDetails, which takes that stop's photos and material usages from maps
 * keyed by routeItemId. A stop picked on the map arrives as pendingMapStop and is opened the same
 * way, and onConsumed then lets the caller clear it. Every change leaves through the callbacks,
 * and the screen keeps only local input state.
 */
package com.ixvetix.field.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixvetix.field.data.MaterialDto
import com.ixvetix.field.data.MaterialStockDto
import com.ixvetix.field.data.MaterialUsageDto
import com.ixvetix.field.data.MaterialUsageRequest
import com.ixvetix.field.data.RouteDto
import com.ixvetix.field.data.VisitPhotoDto
import com.ixvetix.field.data.VisitStopDto

@Composable
fun RouteScreen(
    route: RouteDto?,
    materials: List<MaterialDto>,
    photos: Map<Int, List<VisitPhotoDto>>,
    visitMaterials: Map<Int, List<MaterialUsageDto>>,
    currentLocation: Pair<Double, Double>?,
    pendingCount: Int,
    failedCount: Int,
    message: String?,
    pendingMapStop: VisitStopDto?,
    onConsumed: () -> Unit,
    startRoute: (Int, Int) -> Unit,
    updateVisit: (VisitStopDto, String, String, Double?, Double?) -> Unit,
    endRoute: (Int, Int) -> Unit,
    loadVisitDetails: (VisitStopDto) -> Unit,
    addPhoto: (Int, Uri, String) -> Unit,
    addMaterial: (Int, MaterialUsageRequest) -> Unit,
    locate: () -> Unit,
    onMap: () -> Unit,
    onHistory: () -> Unit,
    onSync: () -> Unit,
    onLogout: () -> Unit,
) {
    // Holds at most one open stop id; rememberSaveable keeps it across configuration changes.
    var openStopId by rememberSaveable { mutableStateOf<Int?>(null) }
    // Keyed on pendingMapStop, so the effect reruns for each new stop handed over. A null value
    // does nothing. Calling onConsumed after opening lets the caller reset the value.
    LaunchedEffect(pendingMapStop) {
        pendingMapStop?.let {
            openStopId = it.routeItemId
            loadVisitDetails(it)
            onConsumed()
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Bekleyen: $pendingCount · Başarısız: $failedCount")
        Row {
            TextButton(onSync) { Text("Eşitle") }
            TextButton(onMap) { Text("Harita") }
            TextButton(onHistory) { Text("Geçmiş") }
            TextButton(onLogout) { Text("Çıkış") }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // With no route, only the counters, buttons and message are shown; return@Column leaves
        // the column's content early.
        if (route == null) {
            Text("Bugün için rota yok.")
            return@Column
        }
        Text("${route.date} · ${route.crew} · ${route.vehicle?.plate ?: "Araç yok"}", fontWeight = FontWeight.Bold)
        Text("İlerleme: ${route.progress.completed}/${route.progress.total} (%${route.progress.percent}) · Mesafe: ${route.distanceKm} km")
        Text("Kilometre: başlangıç ${route.odometer.startKm ?: "-"} · bitiş ${route.odometer.endKm ?: "-"}")
        // The entry disappears once an end reading exists. With no start reading it starts the
        // route; with a start reading but no end reading it ends the route.
        if (route.odometer.endKm == null) {
            val starting = route.odometer.startKm == null
            // Keyed on starting, so the typed text is cleared when the route moves from needing a
            // start reading to needing an end reading.
            var km by remember(starting) { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    km,
                    { km = it },
                    Modifier.weight(1f),
                    label = { Text("Kilometre") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Only whole numbers pass toIntOrNull. For example, "1200" enables the button,
                // while "1200.5" or an empty field leaves it disabled.
                Button({ km.toIntOrNull()?.let { if (starting) startRoute(route.id, it) else endRoute(route.id, it) } }, enabled = km.toIntOrNull() != null) {
                    Text(if (starting) "Rotayı başlat" else "Rotayı bitir")
                }
            }
        }
        // Sorting by stopOrder puts order 1 above order 2 even when the route lists them the other
        // way round.
        route.stops.sortedBy { it.stopOrder }.forEach { stop ->
            Card(Modifier.fillMaxWidth()) {
                // A tap opens this stop, closing any other, and requests its details again each
                // time.
                Column(Modifier.fillMaxWidth().clickable { openStopId = stop.routeItemId; loadVisitDetails(stop) }.padding(8.dp)) {
                    Text("${stop.stopOrder}. ${stop.storeName ?: "-"}", fontWeight = FontWeight.Bold)
                    stop.storeAddress?.let { Text(it) }
                    // Missing parts are dropped, so a stop with only a province shows just that
                    // name with no separator.
                    Text(listOfNotNull(stop.district, stop.province).joinToString(" / "))
                    Text(listOfNotNull(stop.workOrderNumber, stop.workOrderTitle).joinToString(" · "))
                    Text("Durum: ${stop.status}")
                }
                if (openStopId == stop.routeItemId) {
                    StopDetails(stop, materials, photos[stop.routeItemId].orEmpty(), visitMaterials[stop.routeItemId].orEmpty(), currentLocation, updateVisit, addPhoto, addMaterial, locate)
                }
            }
        }
    }
}

/**
 * Edits one open stop: its note, a status sent with the last known location, material usage with a
 * chosen stock location, and before or after photos. It also lists the photos and material usages
 * the stop already has.
 */
@Composable
private fun StopDetails(
    stop: VisitStopDto,
    materials: List<MaterialDto>,
    photos: List<VisitPhotoDto>,
    usages: List<MaterialUsageDto>,
    currentLocation: Pair<Double, Double>?,
    updateVisit: (VisitStopDto, String, String, Double?, Double?) -> Unit,
    addPhoto: (Int, Uri, String) -> Unit,
    addMaterial: (Int, MaterialUsageRequest) -> Unit,
    locate: () -> Unit,
) {
    // Keyed on routeItemId, so the note resets to the stop's saved note when another stop's
    // details are shown.
    var note by remember(stop.routeItemId) { mutableStateOf(stop.visitNote.orEmpty()) }
    var material by remember { mutableStateOf<MaterialDto?>(null) }
    var stock by remember { mutableStateOf<MaterialStockDto?>(null) }
    var quantity by remember { mutableStateOf("") }
    var chargeable by remember { mutableStateOf(false) }
    // The type is set just before the picker launches, so the result callback reads the type of
    // the button tapped. rememberSaveable keeps it if the activity is recreated while the picker
    // is open.
    var photoType by rememberSaveable { mutableStateOf("ONCE") }
    // A cancelled pick returns a null uri and adds nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { addPhoto(stop.routeItemId, it, photoType) }
    }
    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Not") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(locate) { Text("Konumu al") }
            Text(currentLocation?.let { "%.5f, %.5f".format(it.first, it.second) } ?: "Konum yok")
        }
        Row {
            // Each status button sends the stop, its status code, the current note and whatever
            // coordinates are known; with no position, both coordinates are null.
            listOf("DEVAM" to "Vardım", "TAMAM" to "Tamamla", "YAPILAMADI" to "Yapılamadı").forEach { (status, label) ->
                TextButton({ updateVisit(stop, status, note, currentLocation?.first, currentLocation?.second) }) { Text(label) }
            }
        }
        // Choosing a material clears the chosen stock location, because the locations listed
        // belong to the picked material.
        Choice("Malzeme seç", material?.name, materials, { it.name }) { material = it; stock = null }
        material?.let { picked ->
            Choice("Stok konumu seç", stock?.locationName, picked.stocks, { "${it.locationName}: ${it.quantity} ${picked.unit}" }) { stock = it }
        }
        // The quantity stays free text and is passed on exactly as typed, for example "2,5".
        OutlinedTextField(
            quantity,
            { quantity = it },
            Modifier.fillMaxWidth(),
            label = { Text("Miktar") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(chargeable, { chargeable = it })
            Text("Ücretli")
            // Enabled only when both a material and a stock location are chosen, which is what
            // keeps the two !! from throwing. The quantity is not checked here.
            Button(
                { addMaterial(stop.routeItemId, MaterialUsageRequest(material!!.id, stock!!.locationId, quantity, chargeable)) },
                Modifier.padding(start = 8.dp),
                enabled = material != null && stock != null,
            ) { Text("Malzeme ekle") }
        }
        Row {
            // Both buttons open the system content picker, limited to images.
            listOf("ONCE" to "Önce fotoğrafı", "SONRA" to "Sonra fotoğrafı").forEach { (type, label) ->
                OutlinedButton({ photoType = type; picker.launch("image/*") }) { Text(label) }
            }
        }
        photos.forEach { Text("Fotoğraf: ${it.name} · ${it.type} · ${it.createdAt} · ${it.uploadedBy}") }
        usages.forEach {
            Text("Malzeme: ${it.name} ${it.quantity} ${it.unit} · ${it.locationName ?: "-"} · ${if (it.chargeable) "ücretli" else "ücretsiz"} · ${it.createdAt}")
        }
    }
}

/**
 * Generic dropdown. The button shows the selected text or, when nothing is selected, the label.
 * name turns each option into its menu text, and picking an option closes the menu before calling
 * onPick.
 */
@Composable
internal fun <T> Choice(label: String, selected: String?, options: List<T>, name: (T) -> String, onPick: (T) -> Unit) {
    // Plain remember, so an open menu closes after recreation.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ expanded = true }) { Text(selected ?: label) }
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { DropdownMenuItem({ Text(name(it)) }, { expanded = false; onPick(it) }) }
        }
    }
}
