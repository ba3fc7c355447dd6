/*
 * Lets the user view, add, comment on and delete photos of a charging point, with no more than
 * five in total. Picked images are shrunk and JPEG-compressed on the IO dispatcher into cache
 * files. When chargerId is known, each file is uploaded at once and joins the `existing` list.
 * Otherwise it is held in `pending` and passed out through onPendingChange for the caller to send
 * later. The combined size of both state lists drives the counter and the add button, while `busy`
 * locks the add button and the existing-photo comment fields during uploads and deletes.
 */
package com.ralnozo.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ralnozo.app.data.ApiClient
import com.ralnozo.app.data.ChargerPhoto
import com.ralnozo.app.data.Repositories
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Longest edge in pixels a stored photo may keep; both the power-of-two sampling and the exact
 * scaling in compressToTempFile aim at it.
 */
private const val MAX_DIMENSION = 1600
/**
 * Applies to existing and pending photos counted together.
 */
private const val MAX_PHOTOS = 5
/**
 * Size the JPEG quality loop tries to get under: 900 KiB is 921,600 bytes, just below the 1 MB
 * stated to the user.
 */
private const val TARGET_BYTES = 900 * 1024

/**
 * Null or blank gives null, anything starting with "http" is treated as already absolute, and
 * anything else is appended to base as is. So base must lack a trailing slash when path starts
 * with one.
 */
fun absoluteMediaUrl(path: String?, base: String): String? {
    if (path.isNullOrBlank()) return null
    if (path.startsWith("http")) return path
    return base + path
}

/**
 * Галерея и добавление фото точки зарядки (до [MAX_PHOTOS] шт. с описаниями).
 * [onPendingChange] вызывается при выборе/удалении локальных фото до сохранения записи.
 */
@Composable
fun ChargerPhotosSection(
    chargerId: Int?,
    initialPhotos: List<ChargerPhoto>,
    onPendingChange: (List<PendingPhoto>) -> Unit,
    onError: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Computed once per composition lifetime; the trailing slash is trimmed so the plain
    // concatenation in absoluteMediaUrl does not produce a double slash, with a fixed host used
    // when no stored base URL exists.
    val base = remember { ApiClient.tokenStorage?.apiBaseUrl?.trimEnd('/') ?: "https://charging-api.example" }

    // Seeded only on first composition because remember has no key, so later changes to
    // initialPhotos are not picked up here.
    val existing = remember { mutableStateListOf<ChargerPhoto>().apply { addAll(initialPhotos) } }
    // Only filled when chargerId is null; holds local files not yet on the server.
    val pending = remember { mutableStateListOf<PendingPhoto>() }
    var busy by remember { mutableStateOf(false) }
    var commentOptions by remember { mutableStateOf(Repositories.DEFAULT_PHOTO_COMMENTS) }

    // Runs once while the section stays composed, replacing the default comment presets with the
    // fetched list.
    LaunchedEffect(Unit) {
        commentOptions = Repositories.getPublicPhotoCommentOptions()
    }

    val pick =
        rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            if (uris.isEmpty()) return@rememberLauncherForActivityResult
            // Example: 2 existing and 1 pending leave 2 slots, so picking 4 images keeps the first
            // 2 and reports the limit.
            val slots = MAX_PHOTOS - existing.size - pending.size
            if (slots <= 0) {
                onError("Можно загрузить не более 5 фотографий")
                return@rememberLauncherForActivityResult
            }
            val batch = uris.take(slots)
            if (uris.size > slots) {
                onError("Лимит — 5 фотографий, добавлено ${batch.size}")
            }
            // Set before launching so the add button disables at once; the finally block clears it
            // even if compression or upload throws.
            busy = true
            scope.launch {
                try {
                    // Files are handled one after another, so list order follows pick order, and a
                    // file that fails only skips itself.
                    for (uri in batch) {
                        val file = compressToTempFile(context, uri)
                        if (file == null) {
                            onError("Не удалось обработать файл")
                            continue
                        }
                        // With a known charger, each photo is uploaded with an empty comment. The
                        // temp file is deleted whether the upload works or not.
                        if (chargerId != null) {
                            val added = Repositories.uploadChargerPhoto(chargerId, file, "")
                            if (added != null) {
                                existing.add(added)
                                file.delete()
                            } else {
                                file.delete()
                                onError("Не удалось загрузить фото")
                            }
                        } else {
                            // Without an id, the temp file is kept for the caller, and a fresh
                            // copy of the whole list is sent after each add.
                            pending.add(PendingPhoto(file, ""))
                            onPendingChange(pending.toList())
                        }
                    }
                } finally {
                    busy = false
                }
            }
        }

    Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Text("Фотографии (${existing.size + pending.size}/$MAX_PHOTOS)", fontSize = 13.sp)
        Text(
            "До 5 фото, не более 1 МБ (большие сжимаются автоматически). К каждому фото можно добавить комментарий.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )

        // remember keyed by ph.id keeps the typed text across recompositions and resets it when
        // another photo takes this position.
        existing.forEach { ph ->
            var comment by remember(ph.id) { mutableStateOf(ph.comment) }
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = absoluteMediaUrl(ph.image, base),
                    contentDescription = "Фото точки зарядки",
                    modifier = Modifier.size(84.dp),
                    contentScale = ContentScale.Crop,
                )
                Column(Modifier.padding(start = 8.dp).weight(1f)) {
                    CommentField(
                        value = comment,
                        options = commentOptions,
                        enabled = !busy,
                        onChange = {
                            comment = it
                            val id = ph.id ?: return@CommentField
                            scope.launch {
                                // Edits are only saved when there is a charger id; the returned
                                // photo replaces the entry found by id, not by position, since the
                                // list may change during the request.
                                if (chargerId == null) return@launch
                                val updated = Repositories.updateChargerPhotoComment(chargerId, id, it)
                                if (updated != null) {
                                    val idx = existing.indexOfFirst { p -> p.id == id }
                                    if (idx >= 0) existing[idx] = updated
                                } else {
                                    onError("Не удалось сохранить комментарий")
                                }
                            }
                        },
                    )
                    TextButton(
                        onClick = {
                            val id = ph.id ?: return@TextButton
                            scope.launch {
                                busy = true
                                try {
                                    // The photo leaves the list only after the server confirms; a
                                    // missing chargerId is reported the same way as a failed
                                    // delete.
                                    if (chargerId != null && Repositories.deleteChargerPhoto(chargerId, id)) {
                                        existing.removeAll { p -> p.id == id }
                                    } else {
                                        onError("Не удалось удалить фото")
                                    }
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    ) { Text("Удалить", color = Color.Red) }
                }
            }
        }

        // Pending rows are removed by list index, and comment edits change the PendingPhoto in
        // place, so onPendingChange always receives a new copy to signal the change.
        pending.forEachIndexed { index, item ->
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = Uri.fromFile(item.file),
                    contentDescription = "Выбранное фото",
                    modifier = Modifier.size(84.dp),
                    contentScale = ContentScale.Crop,
                )
                Column(Modifier.padding(start = 8.dp).weight(1f)) {
                    // Always enabled, since pending edits are local and never wait on the network.
                    CommentField(
                        value = item.comment,
                        options = commentOptions,
                        enabled = true,
                        onChange = {
                            item.comment = it
                            onPendingChange(pending.toList())
                        },
                    )
                    TextButton(
                        onClick = {
                            pending.removeAt(index)
                            onPendingChange(pending.toList())
                        },
                    ) { Text("Удалить", color = Color.Red) }
                }
            }
        }

        // The add button is hidden once the limit is reached and only disabled while busy.
        if (existing.size + pending.size < MAX_PHOTOS) {
            OutlinedButton(
                onClick = { pick.launch("image/*") },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                enabled = !busy,
            ) {
                Text(if (busy) "Обработка..." else "+ Добавить фото")
            }
        }
    }
}

/**
 * A free-text field with a dropdown of preset comments; choosing a preset goes through the same
 * onChange as typing, and `expanded` is local to each field instance.
 */
@Composable
private fun CommentField(
    value: String,
    options: List<String>,
    enabled: Boolean,
    onChange: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodySmall,
        label = { Text("Комментарий") },
        trailingIcon = {
            TextButton(onClick = { expanded = true }, enabled = enabled) { Text("▼") }
        },
        singleLine = true,
    )
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        options.forEach { option ->
            DropdownMenuItem(text = { Text(option) }, onClick = {
                onChange(option)
                expanded = false
            })
        }
    }
}

/**
 * Opens the image twice: first a bounds-only decode, then a sampled decode, followed by exact
 * scaling and a JPEG quality loop. Returns null when the size cannot be read or the decode yields
 * nothing.
 */
private suspend fun compressToTempFile(context: Context, uri: Uri): File? =
    withContext(Dispatchers.IO) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A failed bounds decode leaves the sizes non-positive, which stops processing before any
        // full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null

        val maxEdge = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // Doubles the sample while the halved edge still reaches MAX_DIMENSION. For a 4000 px
        // edge, 4000/2=2000 gives sample 2, then 4000/4=1000 stops, so the decode is about 2000
        // px.
        while (maxEdge / (sample * 2) >= MAX_DIMENSION) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, decodeOpts)
        } ?: return@withContext null

        val scaled =
            if (maxOf(decoded.width, decoded.height) > MAX_DIMENSION) {
                // Continuing the example, 1600/2000 gives ratio 0.8, so a 2000x1500 bitmap becomes
                // 1600x1200. coerceAtLeast(1) keeps a very thin image from reaching zero size.
                val ratio = MAX_DIMENSION.toFloat() / maxOf(decoded.width, decoded.height)
                Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * ratio).toInt().coerceAtLeast(1),
                    (decoded.height * ratio).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                decoded
            }

        var quality = 85
        var bytes: ByteArray
        // Tries quality 85, 75, 65, 55, 45 and then 35, at most six encodes, stopping early once
        // under TARGET_BYTES; the last result is kept even if it is still larger.
        do {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            quality -= 10
        } while (bytes.size > TARGET_BYTES && quality >= 35)

        // Milliseconds plus a random 0..9998 suffix make name clashes within one batch unlikely;
        // the file goes into the app cache directory.
        File(
            context.cacheDir,
            "charger_photo_${System.currentTimeMillis()}_${Random.nextInt(9999)}.jpg",
        ).also { it.writeBytes(bytes) }
    }
