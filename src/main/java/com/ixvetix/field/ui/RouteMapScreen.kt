/*
 * Draws the route's stops as numbered dots on a plain canvas, scaled into the box that bounds
 * every located stop and the start point, and lists all stops below it in stop order. A stop or
 * start counts as located only when both coordinates are present. Stops without coordinates appear
 * in the list as "Konum yok" but not on the canvas. Tapping a list row hands that stop to onPick.
 */
package com.ixvetix.field.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvetix.field.data.RouteDto
import com.ixvetix.field.data.VisitStopDto

// No map SDK: stops are dots placed by latitude and longitude within their bounding box.
@Composable
fun RouteMapScreen(route: RouteDto?, onBack: () -> Unit, onPick: (VisitStopDto) -> Unit) {
    val stops = route?.stops.orEmpty().sortedBy { it.stopOrder }
    val placed = stops.filter { it.latitude != null && it.longitude != null }
    val start = route?.start?.takeIf { it.latitude != null && it.longitude != null }
    // The start is added to points so the bounding box covers it too, though it is drawn as a
    // square rather than a numbered dot.
    val points = placed.map { it.latitude!! to it.longitude!! } + listOfNotNull(start?.let { it.latitude!! to it.longitude!! })
    val textMeasurer = rememberTextMeasurer()
    val dotColor = MaterialTheme.colorScheme.primary
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        TextButton(onBack) { Text("Rotaya dön") }
        // With no located stop and no start the canvas is skipped, which also keeps minOf and
        // maxOf from running on an empty list, where they throw.
        if (points.isNotEmpty()) Canvas(Modifier.fillMaxWidth().height(280.dp)) {
            val margin = 24.dp.toPx()
            val minLat = points.minOf { it.first }
            // A zero span, as with a single point, becomes 1.0 so the division stays finite. That
            // single point then sits at the left and bottom margins.
            val latSpan = (points.maxOf { it.first } - minLat).takeIf { it > 0 } ?: 1.0
            val minLon = points.minOf { it.second }
            // Example: on a 400-pixel-wide canvas with a 24-pixel margin, the westernmost point
            // gets x 24 and the easternmost gets x 376.
            val lonSpan = (points.maxOf { it.second } - minLon).takeIf { it > 0 } ?: 1.0
            // North is up: a higher latitude is drawn nearer the top.
            fun place(latitude: Double, longitude: Double) = Offset(
                margin + ((longitude - minLon) / lonSpan).toFloat() * (size.width - 2 * margin),
                size.height - margin - ((latitude - minLat) / latSpan).toFloat() * (size.height - 2 * margin),
            )
            // The start square is 16 pixels across, and the 8-pixel offset centres it on its
            // point.
            start?.let { drawRect(Color.DarkGray, place(it.latitude!!, it.longitude!!) - Offset(8f, 8f), Size(16f, 16f)) }
            placed.forEach { stop ->
                val center = place(stop.latitude!!, stop.longitude!!)
                drawCircle(dotColor, 14.dp.toPx(), center)
                // Each label is measured first so it can be centred on its dot using its own width
                // and height.
                val label = textMeasurer.measure("${stop.stopOrder}", TextStyle(color = Color.White, fontSize = 14.sp))
                drawText(label, topLeft = center - Offset(label.size.width / 2f, label.size.height / 2f))
            }
        }
        stops.forEach { stop ->
            val position = if (stop.latitude != null && stop.longitude != null) "%.4f, %.4f".format(stop.latitude, stop.longitude) else "Konum yok"
            Text("${stop.stopOrder}. ${stop.storeName ?: "-"} · $position", Modifier.fillMaxWidth().clickable { onPick(stop) }.padding(8.dp))
        }
    }
}
