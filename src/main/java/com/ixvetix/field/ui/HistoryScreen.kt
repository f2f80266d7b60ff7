/*
 * Shows one day's visits and narrows them by province and then district, all on the client side.
 * The date text goes to onLoad, trimmed, only when "Getir" is tapped. Picking a province clears
 * the district and calls onProvince, so the caller can supply that province's districts. The
 * filter runs over the passed history list on every recomposition, and the screen asks for data
 * only through those two callbacks.
 */
package com.ixvetix.field.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvetix.field.data.DistrictDto
import com.ixvetix.field.data.VisitStopDto
import java.time.LocalDate

@Composable
fun HistoryScreen(
    history: List<VisitStopDto>,
    provinces: List<String>,
    districts: List<DistrictDto>,
    onProvince: (String) -> Unit,
    onLoad: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Starts as today's date in LocalDate's ISO yyyy-MM-dd text; rememberSaveable keeps typed text
    // across configuration changes.
    var date by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    // A null province or district means no filter at that level.
    var province by rememberSaveable { mutableStateOf<String?>(null) }
    var district by rememberSaveable { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onBack) { Text("Rotaya dön") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(date, { date = it }, Modifier.weight(1f), label = { Text("Tarih (yyyy-AA-gg)") }, singleLine = true)
            Button({ onLoad(date.trim()) }) { Text("Getir") }
        }
        Row {
            Choice("İl", province, provinces, { it }) { province = it; district = null; onProvince(it) }
            // The district picker shows only once a province is chosen, and it lists whatever
            // districts the caller passed in.
            if (province != null) Choice("İlçe", district, districts, { it.name }) { district = it.name }
            // "Tümü" clears both filters without reloading the day.
            TextButton({ province = null; district = null }) { Text("Tümü") }
        }
        // A null filter matches every visit. For example, with a province set and district null,
        // every visit in that province stays.
        val visits = history.filter { (province == null || it.province == province) && (district == null || it.district == district) }
        if (visits.isEmpty()) Text("Bu gün için ziyaret yok.")
        visits.forEach {
            Text("${it.stopOrder}. ${it.storeName ?: "-"} · ${it.status} · ${it.visitedAt ?: "-"}${it.visitNote?.let { note -> " · $note" } ?: ""}")
        }
    }
}
