package com.ralnozo.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.ralnozo.app.data.Charger
import com.ralnozo.app.data.ChargerAvailabilityResponse
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.ChipLabel
import com.ralnozo.app.ui.widgets.SectionTitle
import com.ralnozo.app.util.connectorTypesLabel
import com.ralnozo.app.util.formatPrice
import com.ralnozo.app.util.paymentLabel
import com.ralnozo.app.util.parkingLabel
import com.ralnozo.app.util.powerLabel
import kotlinx.coroutines.launch

// Body of the charger detail screen: header, chips, description, photos, access notes,
// host line, contact options, action buttons and the booking panel.
@Composable
private fun ChargerDetailContent(
    charger: Charger,
    availabilityResp: ChargerAvailabilityResponse?,
    userLoggedIn: Boolean,
    nav: NavHostController,
    onReload: () -> Unit,
    apiBase: String,
) {
    val scope = rememberCoroutineScope()
    // The remembered copy is overwritten with the incoming charger on every recomposition, so it
    // always mirrors the latest parameter, and click handlers read it at click time.
    var localCharger by remember { mutableStateOf(charger) }
    localCharger = charger
    Column(
        Modifier
            .padding(16.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(charger.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // Approximate addresses get a suffix so users know the pin may be off.
                Text(charger.address + if (charger.address_approximate) " (приблизительно)" else "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Column(horizontalAlignment = Alignment.End) {
                // A FREE charger shows a fixed label instead of a formatted price, and its
                // payment-model line below is hidden.
                Text(
                    if (charger.payment_model == "FREE") "Бесплатно" else formatPrice(charger.price),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                if (charger.payment_model != "FREE") {
                    Text(paymentLabel(charger.payment_model), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            ChipLabel(powerLabel(charger.power_type), Color(0xFFEFF6FF), Color(0xFF1D4ED8))
            ChipLabel(connectorTypesLabel(charger.connector_types), Color(0xFFF0FDF4), Color(0xFF15803D))
            // The parking chip is dropped when no parking type is set. Power and connector chips
            // always show.
            if (charger.parking_type.isNotEmpty()) ChipLabel(parkingLabel(charger.parking_type), Color(0xFFFFF7ED), Color(0xFFC2410C))
        }

        if (charger.description.isNotEmpty()) {
            SectionTitle("Описание", Modifier.padding(top = 16.dp))
            Text(charger.description, modifier = Modifier.padding(top = 4.dp))
        }

        if (charger.photos.isNotEmpty()) {
            SectionTitle("Фотографии", Modifier.padding(top = 16.dp))
            charger.photos.forEach { photo ->
                Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    // Photo paths are resolved against apiBase. An empty comment falls back to a
                    // generic accessibility description and shows no caption.
                    AsyncImage(
                        model = absoluteMediaUrl(photo.image, apiBase),
                        contentDescription = photo.comment.ifEmpty { "Фото точки зарядки" },
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth
                    )
                    if (photo.comment.isNotEmpty()) Text(photo.comment, modifier = Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }

        if (charger.access_instructions.isNotEmpty()) {
            SectionTitle("Инструкция по доступу", Modifier.padding(top = 16.dp))
            Text(charger.access_instructions, modifier = Modifier.padding(top = 4.dp))
        }

        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Владелец: ${charger.host_name}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Text("★ ${charger.rating}", color = Color(0xFFB45309), fontSize = 13.sp)
            // Tapping the review count opens the reviews screen for this charger.
            Text("${charger.reviews_count} отзывов", modifier = Modifier.clickable { nav.navigate(Screen.Reviews.route(charger.id)) }, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        }

        val hasContacts = !charger.booking_phone.isNullOrBlank() || !charger.booking_telegram.isNullOrBlank() || !charger.booking_whatsapp.isNullOrBlank()
        // The contact panel needs both an enabled contact option and at least one non-blank phone,
        // Telegram or WhatsApp value.
        if ((charger.booking_options.contains("PHONE") || charger.booking_options.contains("TG_WHATSAPP")) && hasContacts) {
            Surface(Modifier.fillMaxWidth().padding(top = 16.dp), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
                Column(Modifier.padding(12.dp)) {
                    Text("Способы связи", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Each chip also checks its own option. PHONE gates only the phone, and
                        // TG_WHATSAPP gates both Telegram and WhatsApp, so blank or null values
                        // are skipped.
                        if (charger.booking_options.contains("PHONE")) charger.booking_phone?.takeIf { it.isNotBlank() }?.let { ChipLabel("📞 $it", Color.White, MaterialTheme.colorScheme.primary) }
                        if (charger.booking_options.contains("TG_WHATSAPP")) charger.booking_telegram?.takeIf { it.isNotBlank() }?.let { ChipLabel("✈️ $it", Color.White, MaterialTheme.colorScheme.primary) }
                        if (charger.booking_options.contains("TG_WHATSAPP")) charger.booking_whatsapp?.takeIf { it.isNotBlank() }?.let { ChipLabel("💬 $it", Color.White, Color(0xFF15803D)) }
                    }
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Logged-out users get a login button in place of the favourite toggle. Both take the
            // weighted width, so the owner's edit button keeps its natural size.
            if (userLoggedIn) {
                // The favourite flag is read before the coroutine starts, so toggleFavorite gets
                // the state the user saw when tapping, even if a reload changes the charger first.
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    onClick = {
                        val wasFavorited = localCharger.is_favorited
                        scope.launch { toggleFavorite(wasFavorited, charger, onReload) }
                    }
                ) { Text(if (localCharger.is_favorited) "♥ В избранном" else "♡ В избранное") }
            } else {
                Button(modifier = Modifier.weight(1f), onClick = { nav.navigate(Screen.Login.route) }) { Text("Войти, чтобы записаться") }
            }
            // Only the owner sees the edit button, whether logged in or not.
            if (charger.is_owner) {
                OutlinedButton(onClick = { nav.navigate(Screen.ChargerEdit.route(charger.id)) }) { Text("Править") }
            }
        }

        // The booking panel appears only for BOOKING_SITE. A null availability response becomes
        // empty lists, so the panel still renders before data arrives.
        if (charger.booking_options.contains("BOOKING_SITE")) {
            BookingPanel(
                charger = charger,
                isOwner = charger.is_owner,
                userLoggedIn = userLoggedIn,
                availability = availabilityResp?.availability.orEmpty(),
                confirmedBookings = availabilityResp?.confirmed_bookings.orEmpty(),
                blockedSlots = availabilityResp?.blocked_slots.orEmpty(),
                nav = nav,
                onReload = onReload,
            )
        }
    }
}
