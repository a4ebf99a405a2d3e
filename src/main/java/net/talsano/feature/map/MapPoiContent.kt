/*
 * Builds the panels that sit in the lower part of the map screen, plus its two dialogs. These are
 * a details card for the selected POI with a swipeable photo strip, a create-or-edit form, review
 * and report forms that share one FormPanel frame, and the layer and filter dialogs. Each keeps
 * only its own input state in remember and hands results back through callbacks or PhotoActions,
 * so saving, uploading and network calls stay with the caller. Photos are fetched straight from
 * their URLs on the IO dispatcher.
 */
package net.talsano.feature.map

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.talsano.core.model.CreatePoiRequest
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.MapBaseLayer
import net.talsano.core.model.MapLayerSelection
import net.talsano.core.model.Poi
import net.talsano.core.model.PoiCategory
import net.talsano.core.model.PoiPhoto
import net.talsano.core.ui.poiCategoryIcon
import net.talsano.core.ui.poiCategoryLabel
import net.talsano.core.ui.tr

/**
 * The card is capped at 460 dp and scrolls inside, so long descriptions or many reviews never grow
 * it beyond that height over the map.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PoiDetails(
    poi: Poi,
    photos: List<PoiPhoto>,
    categories: List<PoiCategory>,
    canEdit: Boolean,
    uploading: Boolean,
    photoActions: PhotoActions,
    onPlanToPoi: (Poi) -> Unit,
    onEdit: () -> Unit,
    onDialog: (MapDialog) -> Unit,
    onClose: () -> Unit,
) {
    Surface(Modifier.fillMaxWidth().heightIn(max = 460.dp), shape = MaterialTheme.shapes.large, shadowElevation = 8.dp) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is chosen from the POI type with the matching category's icon as extra
                // input; when categoryOf finds no category, null is passed instead.
                Icon(poiCategoryIcon(poi.type, categoryOf(poi, categories)?.icon), contentDescription = null)
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(poi.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(poiCategoryLabel(poi.type), style = MaterialTheme.typography.labelMedium)
                }
                IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, tr("Schließen")) }
            }
            if (poi.active_report_count > 0) Text(tr("Dieser POI wurde gemeldet"), color = MaterialTheme.colorScheme.error)
            // Zip and city are joined into one line and trimmed, so zip null and city "Bern" gives
            // "Bern", and both null gives an empty string that the blank filter drops along with
            // an empty address or description.
            listOfNotNull(poi.address, listOfNotNull(poi.zip, poi.city).joinToString(" ").trim(), poi.description)
                .filter { it.isNotBlank() }.forEach { Text(it) }
            poi.opening_hours?.takeIf { it.isNotBlank() }?.let { Text("${tr("Öffnungszeiten")}: $it") }
            // The pager is composed only when there is at least one photo, because it indexes the
            // list by page.
            if (photos.isNotEmpty()) PhotoPager(poi, photos)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { onPlanToPoi(poi) }) { Text(tr("Route planen")) }
                OutlinedButton(onClick = { onDialog(MapDialog.Review) }) { Text(tr("Bewerten")) }
                OutlinedButton(onClick = { onDialog(MapDialog.Report) }) { Text(tr("POI melden")) }
                // Passing false sends the photo to this POI instead of to a form; both photo
                // buttons stay disabled while an upload is running.
                OutlinedButton(onClick = { photoActions.camera(false) }, enabled = !uploading) { Text(tr("Kamera")) }
                OutlinedButton(onClick = { photoActions.gallery(false) }, enabled = !uploading) { Text(tr("Galerie")) }
                // Editing is offered only when the caller passes canEdit.
                if (canEdit) OutlinedButton(onClick = onEdit) { Text(tr("POI bearbeiten")) }
            }
            if (uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Locale.US keeps a dot as decimal separator, so an average of 4.0 shows "★ 4.0"; with
            // no average a dash takes its place, followed by the review count in brackets.
            Text(
                "${tr("Bewertungen")} · ${poi.avg_rating?.let { "★ %.1f".format(Locale.US, it) } ?: "–"} (${poi.review_count})",
                style = MaterialTheme.typography.titleSmall,
            )
            if (poi.reviews.isEmpty()) Text(tr("Noch keine Bewertungen"))
            poi.reviews.forEach { review ->
                Text("${"★".repeat(review.rating.coerceIn(0, 5))} ${review.author ?: tr("Mitglied")}", fontWeight = FontWeight.Bold)
                review.comment?.let { Text(it) }
            }
        }
    }
}

@Composable
private fun PhotoPager(poi: Poi, photos: List<PoiPhoto>) {
    // The page count is read through a lambda, so the pager follows the photo list if its size
    // changes.
    val pagerState = rememberPagerState { photos.size }
    val scope = rememberCoroutineScope()
    // Pages are a fixed 180 dp high; a photo without URL gets an empty string, which RemotePhoto
    // cannot open and so leaves blank.
    HorizontalPager(pagerState, Modifier.fillMaxWidth().height(180.dp)) { page ->
        RemotePhoto(photos[page].url.orEmpty(), tr("${poi.name} – Foto ${page + 1}"))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The arrows are disabled at the ends of the list, so the scroll helpers are never asked
        // to move before the first or past the last page.
        IconButton(onClick = { scope.launch { scrollToPreviousPhoto(pagerState) } }, enabled = pagerState.currentPage > 0) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, tr("Zurück"))
        }
        // Pages count from zero, so the counter adds one: the third of five photos reads "3 / 5".
        Text("${pagerState.currentPage + 1} / ${photos.size}")
        IconButton(onClick = { scope.launch { scrollToNextPhoto(pagerState) } }, enabled = pagerState.currentPage < photos.size - 1) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, tr("Weiter"))
        }
    }
}

/** Loads the photo from its URL off the main thread; until then (or on failure) the frame stays empty. */
@Composable
private fun RemotePhoto(url: String, description: String) {
    // produceState starts at null and restarts whenever the url changes; any error while parsing,
    // opening or decoding is caught and yields null, as does an image BitmapFactory cannot decode.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
        }
    }
    // The description sits on the Box, not the Image, so screen readers get it even while the
    // photo is loading or has failed.
    Box(Modifier.fillMaxSize().semantics { contentDescription = description }) {
        bitmap?.let { Image(it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
    }
}

/** Create (initial null) or edit form; the photos picked here are sent after the POI is saved. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PoiForm(
    title: String,
    initial: Poi?,
    position: GeoPoint,
    categories: List<PoiCategory>,
    photos: SnapshotStateList<Uri>,
    photoActions: PhotoActions,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (CreatePoiRequest) -> Unit,
) {
    // Each category visible in the editor adds its listed types, or its own id when that list is
    // empty; the edited POI's type is appended so it stays selectable even if no visible category
    // lists it, and duplicates are removed.
    val types = categories.filter { it.editor_visible }.flatMap { it.types.ifEmpty { listOf(it.id) } }
        .plus(listOfNotNull(initial?.type)).distinct()
    var name by remember { mutableStateOf(initial?.name.orEmpty()) }
    // A new POI starts with the first offered type, or an empty type when none is offered, which
    // keeps the save button disabled.
    var type by remember { mutableStateOf(initial?.type ?: types.firstOrNull().orEmpty()) }
    // The five fields are remembered once with their initial values; their order fixes the indices
    // used by field() in onConfirm, so reordering the labels means changing that index mapping
    // too.
    val fields = remember {
        listOf("Beschreibung", "Adresse", "Ort", "PLZ", "Öffnungszeiten").zip(
            listOf(initial?.description, initial?.address, initial?.city, initial?.zip, initial?.opening_hours),
        ).map { (label, value) -> label to mutableStateOf(value.orEmpty()) }
    }
    // On edit a cleared field is sent empty, so the server clears it; a new POI leaves it out.
    fun field(index: Int) = fields[index].second.value.trim().ifBlank { if (initial != null) "" else null }
    FormPanel(
        title = title,
        confirmLabel = tr("Speichern"),
        confirmEnabled = name.isNotBlank() && type.isNotBlank() && !saving,
        onDismiss = onDismiss,
        onConfirm = {
            onSave(
                CreatePoiRequest(
                    name.trim(), type, position.lat, position.lng,
                    address = field(1), city = field(2), zip = field(3), opening_hours = field(4), description = field(0),
                ),
            )
        },
    ) {
        // The position is only displayed, with five decimals and a dot separator; the form offers
        // no way to move it.
        Text("${tr("Koordinate")}: %.5f, %.5f".format(Locale.US, position.lat, position.lng), style = MaterialTheme.typography.labelMedium)
        OutlinedTextField(name, { name = it }, label = { Text(tr("Name *")) }, singleLine = true)
        Text(tr("POI-Typ"), style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips select by type key but show the type's label.
            types.forEach { option ->
                FilterChip(selected = option == type, onClick = { type = option }, label = { Text(poiCategoryLabel(option)) })
            }
        }
        fields.forEach { (label, value) ->
            OutlinedTextField(value.value, { value.value = it }, label = { Text(tr(label)) })
        }
        // Photos are only counted here; picking with true adds them to the list the caller owns.
        Text("${tr("Fotos")}: ${photos.size}", style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { photoActions.camera(true) }) { Text(tr("Kamera")) }
            OutlinedButton(onClick = { photoActions.gallery(true) }) { Text(tr("Galerie")) }
        }
        if (saving) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/** A form in the lower part of the map (in place of the POI details), with cancel and confirm. */
@Composable
private fun FormPanel(
    title: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The shared frame for the three forms: at most 520 dp high and scrolling, title on top,
    // cancel and confirm at the end aligned right.
    Surface(Modifier.fillMaxWidth().heightIn(max = 520.dp), shape = MaterialTheme.shapes.large, shadowElevation = 8.dp) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            content()
            Row(Modifier.align(Alignment.End)) {
                TextButton(onClick = onDismiss) { Text(tr("Abbrechen")) }
                TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmLabel) }
            }
        }
    }
}

@Composable
internal fun ReviewForm(onDismiss: () -> Unit, onSubmit: (Int, String) -> Unit) {
    // The rating starts at five and always stays in 1..5, since only the five chips can change it.
    var rating by remember { mutableIntStateOf(5) }
    var comment by remember { mutableStateOf("") }
    // The comment is trimmed and may be empty; confirm has no disabled state here, so it always
    // submits.
    FormPanel(tr("POI bewerten"), tr("Bewerten"), onDismiss, onConfirm = { onSubmit(rating, comment.trim()) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (1..5).forEach { value ->
                FilterChip(selected = value == rating, onClick = { rating = value }, label = { Text("★ $value") })
            }
        }
        OutlinedTextField(comment, { comment = it }, label = { Text(tr("Kommentar (optional)")) })
    }
}

/** Report reasons as the server stores them, with their German labels. */
private val reportReasons = listOf(
    "wrong_info" to "Falsche Angaben",
    "closed" to "Existiert nicht mehr",
    "duplicate" to "Doppelter Eintrag",
    "other" to "Sonstiges",
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReportForm(onDismiss: () -> Unit, onSubmit: (String, String) -> Unit) {
    // The first reason is preselected; onSubmit receives the server key, not the German label.
    var reason by remember { mutableStateOf(reportReasons.first().first) }
    var details by remember { mutableStateOf("") }
    FormPanel(tr("POI melden"), tr("Meldung senden"), onDismiss, onConfirm = { onSubmit(reason, details.trim()) }) {
        Text(tr("Was stimmt bei diesem POI nicht? Die Meldung wird über die talsaNo-WebApp an das Team übergeben."))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            reportReasons.forEach { (key, label) ->
                FilterChip(selected = key == reason, onClick = { reason = key }, label = { Text(tr(label)) })
            }
        }
        OutlinedTextField(details, { details = it }, label = { Text(tr("Bemerkung")) })
    }
}

@Composable
internal fun LayersDialog(
    selection: MapLayerSelection,
    trafficKey: String,
    onDismiss: () -> Unit,
    onSave: (MapLayerSelection, String) -> Unit,
) {
    // The dialog edits copies of the selection and key; they reach the caller only through
    // Speichern, and dismissing drops them.
    var choice by remember { mutableStateOf(selection) }
    var key by remember { mutableStateOf(trafficKey) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Karten & Overlays")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(tr("Basiskarte"), style = MaterialTheme.typography.labelLarge)
                listOf(MapBaseLayer.STANDARD to "Standard", MapBaseLayer.SATELLITE to "Satellit", MapBaseLayer.TOPOGRAPHY to "Topo 3D")
                    .forEach { (base, label) ->
                        Row(Modifier.fillMaxWidth().clickable { choice = choice.copy(base = base) }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = choice.base == base, onClick = { choice = choice.copy(base = base) })
                            Text(tr(label))
                        }
                    }
                Text(tr("Overlays"), style = MaterialTheme.typography.labelLarge)
                // The triples are rebuilt on each recomposition from the current choice, so every
                // update lambda copies the latest selection and changes one overlay flag.
                listOf(
                    Triple("Fahrradwege", choice.cycling) { on: Boolean -> choice.copy(cycling = on) },
                    Triple("Regenradar", choice.weatherRadar) { on: Boolean -> choice.copy(weatherRadar = on) },
                    Triple("Echtzeit-Verkehr", choice.traffic) { on: Boolean -> choice.copy(traffic = on) },
                ).forEach { (label, on, update) ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(tr(label), Modifier.weight(1f))
                        Switch(checked = on, onCheckedChange = { choice = update(it) })
                    }
                }
                // The key field shows only while traffic is on, but a key typed earlier is kept
                // and still passed to onSave after traffic is switched off.
                if (choice.traffic) OutlinedTextField(key, { key = it }, label = { Text(tr("TomTom Traffic API-Key")) }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onSave(choice, key) }) { Text(tr("Speichern")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Abbrechen")) } },
    )
}

/** "Alle" and each filter category, with how many loaded POIs of the viewport it matches. */
@Composable
internal fun FilterDialog(
    filters: PoiFilters,
    categories: List<PoiCategory>,
    pois: List<Poi>,
    onDismiss: () -> Unit,
    onApply: (PoiFilters) -> Unit,
) {
    // A choice applies at once through onApply; the confirm button only closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("POIs filtern")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(tr("Dieselben POI-Filter wie in der WebApp – die Zahlen gelten für den sichtbaren Kartenbereich."))
                (listOf(PoiFilters() to tr("Alle")) + categories.filter { it.filter_visible }.map {
                    PoiFilters(it.id) to listOfNotNull(it.filter_emoji, tr(it.label)).joinToString(" ")
                }).forEach { (option, label) ->
                    Row(Modifier.fillMaxWidth().clickable { onApply(option) }, verticalAlignment = Alignment.CenterVertically) {
                        // An option is shown as selected when it equals the current filters.
                        RadioButton(selected = option == filters, onClick = { onApply(option) })
                        // Each count runs the option's matches over every POI passed in, on each
                        // recomposition.
                        Text("$label (${pois.count { option.matches(it, categories) }})")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("Schließen")) } },
    )
}
