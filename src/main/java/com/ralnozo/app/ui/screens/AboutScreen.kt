/*
 * Renders a scrollable About screen from four private static lists (audiences, principles,
 * glossary terms and steps) and fixed text. AboutScreen stacks a title row with a close button,
 * the shared AppBanner and then a series of sections, each wrapped by the private Card, with each
 * section iterating one list. The NavHostController is the only outside state the screen touches:
 * the close button pops the back stack, and the two bottom buttons navigate to the Screen.Map and
 * Screen.ChargerCreate routes. Editing the lists changes the screen content without touching
 * layout code.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralnozo.app.ui.nav.Screen

/**
 * One row of the audience section; scenario and benefit are never shown separately but joined as
 * "scenario → benefit" on one line.
 */
private data class Audience(val emoji: String, val title: String, val scenario: String, val benefit: String)
/**
 * One entry of the principles section, rendered as an emoji-prefixed heading over its text.
 */
private data class Principle(val emoji: String, val title: String, val text: String)

/**
 * List order is display order, and every entry, the last included, gets a divider under it.
 */
private val audiences = listOf(
    Audience(
        "🚗",
        "Владельцы электромобилей и гибридов без своей розетки",
        "Нет зарядки у дома, очереди на ЭЗС",
        "Медленная дешёвая зарядка в своём дворе и районе",
    ),
    Audience(
        "🛣️",
        "Путешественники на маршруте",
        "«Дырки» на карте станций между городами",
        "Точки в частных домах и сёлах там, где станций нет",
    ),
    Audience(
        "🚐",
        "Автодома, кемперы, трейлеры",
        "Нужно зарядить бортовые АКБ и бытовую технику",
        "Ночёвка с подключением 220 В у гостеприимного владельца",
    ),
    Audience(
        "🏠",
        "Владельцы розеток",
        "Розетка и парковка простаивают",
        "Пассивный доход, гости по записи, полный контроль брони",
    ),
)

/**
 * Rendered with a spacer between entries only, so adding an entry needs no layout change.
 */
private val principles = listOf(
    Principle("🔒", "Безопасность прежде всего", "Каждая точка декларирует требования: отдельный автомат, УЗО, исправная проводка, никаких самодельных переходников."),
    Principle("🤝", "Люди договариваются с людьми", "Бронь подтверждается вручную, цены и график задаёт владелец."),
    Principle("💸", "Честная цена", "Владелец сам назначает стоимость часа; гость оплачивает время заранее и знает, во сколько приедет."),
    Principle("⭐", "Репутация", "Отзывы и рейтинги с обеих сторон держат качество сети."),
)

/**
 * Kept as Pairs rather than a data class; the glossary section destructures each one into term and
 * description.
 */
private val glossary = listOf(
    "Точка / Розетка" to "Место зарядки, опубликованное владельцем на карте: розетка 220 В, силовая розетка или wallbox.",
    "Владелец" to "Человек, предоставляющий точку и подтверждающий брони.",
    "Гость" to "Тот, кто бронирует время и заряжается.",
    "Бронь" to "Заявка на часы в ближайшие 2 недели; становится активной после подтверждения владельцем.",
    "«Я подъехал»" to "Кнопка-уведомление владельцу о прибытии гостя.",
    "Mode 2-кабель" to "Штатный переносной зарядный кабель электромобиля с блоком защиты; именно им заряжаются от обычной розетки.",
    "Мощность точки" to "Скорость заряда: 3,5 кВт ≈ 15–20 км запаса хода в час, 7 кВт ≈ 30–40 км/ч.",
)

/**
 * Entries carry no numbers; the screen prefixes index + 1 when drawing, so reordering or inserting
 * renumbers automatically.
 */
private val steps = listOf(
    "🗺️ Карта — гость находит точку рядом с собой",
    "📅 Бронь — выбирает часы в ближайшие 2 недели и отправляет запрос",
    "✅ Подтверждение — владелец вручную подтверждает бронь",
    "🚗 «Я подъехал» — гость на месте, владелец получает уведомление",
    "🔌 Зарядка — гость заряжается штатным кабелем и освобождает розетку вовремя",
    "⭐ Отзыв — репутация растёт с обеих сторон",
)

/** The app's name and line; Home shows it too. */
@Composable
internal fun AppBanner() {
    // fillMaxWidth makes the horizontal centering apply across the full available width instead of
    // just the widest text.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Напряжение в помощь!",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        // Center alignment matters only when the line wraps, keeping every wrapped line centered
        // under the title.
        Text(
            "Карта домашних розеток и wallbox-станций: удобно, дёшево, безопасно.",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun AboutScreen(nav: NavHostController) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and the 16dp
    // margin scrolls along with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // SpaceBetween pins the title to the start and the close button to the end; Top keeps the
        // title aligned with the button's top edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("О сервисе", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // Returns to whatever destination opened this screen rather than to a fixed route.
            TextButton(onClick = { nav.popBackStack() }) { Text("Закрыть ×") }
        }

        // Баннер
        AppBanner()

        Spacer(Modifier.height(16.dp))

        // This is the private Card defined at the end of this file, not the Material 3 Card, which
        // is not imported.
        Card {
            Text("Что такое Напряжение в помощь?", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Сервис-вебмаппа, где владельцы электромобилей и гибридов, а также частные дома с подключением " +
                    "220 В публикуют на карте места для «медленной» зарядки — от обычной розетки, силовой розетки или " +
                    "настенной станции (wallbox). Гость находит точку рядом, заранее бронирует время, приезжает " +
                    "к назначенному часу и подключает штатный кабель своего электромобиля.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Card {
            Text("Для кого сервис", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The divider is drawn inside the loop, so it follows every row, including the last.
            audiences.forEach { aud ->
                Row(modifier = Modifier.padding(vertical = 4.dp)) {
                    Text(aud.emoji, fontSize = 22.sp, modifier = Modifier.padding(end = 8.dp))
                    Column {
                        Text(aud.title, fontWeight = FontWeight.SemiBold)
                        Text(
                            "${aud.scenario} → ${aud.benefit}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }

        Card {
            Text("Принципы", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            principles.forEachIndexed { i, p ->
                Text("${p.emoji} ${p.title}", fontWeight = FontWeight.SemiBold)
                Text(p.text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                // A spacer is added only when i is below lastIndex; with 4 principles, lastIndex
                // is 3, so spacers follow items 0, 1 and 2, giving 3 gaps and none after the last.
                if (i < principles.lastIndex) Spacer(Modifier.height(8.dp))
            }
        }

        Card {
            Text("Ключевые понятия", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The lambda destructures each Pair into (term, desc) and applies the same last-index
            // check as the principles loop, with 6dp gaps.
            glossary.forEachIndexed { i, (term, desc) ->
                Text(term, fontWeight = FontWeight.SemiBold)
                Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                if (i < glossary.lastIndex) Spacer(Modifier.height(6.dp))
            }
        }

        Card {
            Text("Как это работает", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The index is zero-based, so the first step is shown as "1. 🗺️ Карта — …".
            steps.forEachIndexed { i, s ->
                Text("${i + 1}. $s", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Navigates by route string, pushing the destination on top of this screen, so back
            // returns here.
            Button(onClick = { nav.navigate(Screen.Map.route) }) { Text("На карту") }
            // Modifier.size gives an 8dp gap in both directions; in this Row only the width takes
            // effect.
            Spacer(Modifier.size(8.dp))
            OutlinedButton(onClick = { nav.navigate(Screen.ChargerCreate.route) }) {
                Text("Стать владельцем точки")
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Padding is in the modifier passed to Surface, so it lies outside the shaped background; two
 * adjacent cards are therefore separated by 4dp + 4dp = 8dp.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        // The content runs inside a Column, so callers can list Text and Spacer calls directly and
        // they stack vertically with 14dp inner padding.
        Column(modifier = Modifier.padding(14.dp)) { content() }
    }
}
