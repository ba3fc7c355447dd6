/*
 * Renders a fixed, scrollable help page in Compose, with a title row, a short subtitle and one
 * card per entry of the private sections list. The content comes only from that list. Each Section
 * supplies an icon string, a heading and bullet items that the screen lays out in list order. The
 * NavHostController is used only to leave the screen through its back button, so the page holds no
 * state of its own beyond scroll position.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * Needs a NavHostController whose back stack already holds this destination, since the only exit
 * it offers is popping that stack.
 */
@Composable
fun InstructionsScreen(nav: NavHostController) {
    // Scroll is applied before padding, so the 16.dp inset sits inside the scrolled content and
    // moves with it. Without verticalScroll the long card list would be cut off at the screen
    // edge. The remembered ScrollState keeps the offset across recompositions.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // SpaceBetween pins the title to the start edge and the back button to the end edge. Top
        // alignment keeps them level at their top edges even if the title wraps.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Инструкция", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // The method reference is coerced to a Unit-returning click handler, so the Boolean
            // from popBackStack is dropped. When nothing can be popped, the press does nothing
            // visible.
            TextButton(onClick = nav::popBackStack) { Text("← Назад") }
        }
        // Muted colour and 13.sp keep this intro line visually below the title and the card
        // headings.
        Text(
            "Как пользоваться «Напряжение в помощь!», подключать Telegram и соблюдать безопасность.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(16.dp))
        // Column is not lazy, so every card is composed at once. The cards appear in exactly the
        // order they are declared in sections.
        for (s in sections) {
            // With tonalElevation of 1.dp, Material3 tints the surface colour slightly, which
            // separates each card from the background without a shadow. The vertical padding gives
            // an 8.dp gap between neighbouring cards.
            Surface(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp
            ) {
                Column(Modifier.padding(14.dp)) {
                    // Top alignment keeps the 20.sp icon and a multi-line heading anchored at the
                    // same top edge instead of centring the icon against the wrapped text.
                    Row(verticalAlignment = Alignment.Top) {
                        // The icon is plain text, so it is sized by fontSize like any glyph and
                        // falls back to whatever the device font can draw.
                        Text(s.icon, fontSize = 20.sp)
                        Spacer(Modifier.size(8.dp))
                        Text(s.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(6.dp))
                    // The bullet prefix is added here, so item strings must not carry their own. A
                    // section with an empty items list still shows its icon and heading.
                    for (item in s.items) {
                        // Each item gets 3.dp above and below, giving 6.dp between consecutive
                        // bullets, which matches the spacer under the heading.
                        Text("• $item", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(vertical = 3.dp))
                    }
                }
            }
        }
    }
}

/**
 * Private to this file, so the shape can change without affecting other code. Only
 * InstructionsScreen and the sections list use it.
 */
private data class Section(val icon: String, val title: String, val items: List<String>)

/**
 * This is a top-level val, so the list is built once when the file's class is first loaded. Step
 * numbers and all wording are literal text, so reordering items means editing the step prefixes by
 * hand. The owner section holds six items even though its last string follows a comma that starts
 * a new line.
 */
private val sections = listOf(
    Section("🚗", "Гостю: как найти точку и зарядиться", listOf(
        "Шаг 1. Откройте карту и найдите точку. Используйте фильтры: мощность, тип парковки, цена, рейтинг. Изучите карточку.",
        "Шаг 2. Оцените, сколько времени вам нужно. Правило запаса: нужная энергия ÷ мощность точки + 20–30 % времени.",
        "Шаг 3. Отправьте запрос на бронирование. Выберите удобные часы в ближайшие 2 недели.",
        "Шаг 4. Дождитесь подтверждения владельца. Бронь считается согласованной только после подтверждения.",
        "Шаг 5. Подготовьтесь к визиту. Перечитайте инструкцию по доступу, возьмите штатный кабель Mode 2.",
        "Шаг 6. На месте нажмите «Я подъехал». Владелец получит уведомление. Осмотрите розетку и кабель до подключения.",
        "Шаг 7. Заряжайтесь и завершите вовремя. Подключайте только штатные разъёмы, без удлинителей."
    )),
    Section("🏠", "Владельцу: как подготовить точку и принимать гостей", listOf(
        "Шаг 1. Создайте точку: адрес или ориентир, фото розетки и парковки, честное описание.",
        "Шаг 2. Настройте правила: цена за час, график доступности, тип парковки, инструкция по доступу.",
        "Шаг 3. Управляйте бронями. Запросы приходят в приложение и в Telegram. Подтверждайте или отклоняйте их.",
        "Шаг 4. Примите гостя. Кнопка «Я подъехал» подскажет, что гость на месте.",
        "Шаг 5. Получайте доход предсказуемо: гости бронируют и оплачивают время заранее."
    , "Шаг 6. Стройте репутацию. После визита оставьте отзыв о госте.")),
    Section("📱", "Как подключить Telegram-аккаунт", listOf(
        "Найдите нашего Telegram-бота и нажмите «Запустить» (Start).",
        "В профиле укажите ваш Telegram @username и сгенерируйте код привязки.",
        "Отправьте боту команду /start с кодом.",
        "Все уведомления — новые брони, подтверждения, отмены, кнопка «Я подъехал» — дублируются в Telegram.",
        "Никому не передавайте коды подтверждения привязки."
    )),
    Section("🔥", "Пожаро- и электробезопасность", listOf(
        "Требования к владельцу: отдельный автоматический выключатель на линии (16 А для 3,5 кВт, 32 А для 7 кВт).",
        "Сечение медного провода: для 3,5 кВт — не менее 2,5 мм²; для 7 кВт и выше — не менее 6 мм².",
        "Обязательно УЗО (дифавтомат) на линии зарядки; рекомендуемый ток утечки 10–30 мА.",
        "Розетка и кабель исправны: без повреждений изоляции, оплавлений, люфтов.",
        "Правила гостя: заряжайтесь только штатными кабелями и разъёмами (Mode 2/Mode 3).",
        "Почувствовали запах гари или увидели искрение — немедленно отключитесь и сообщите владельцу."
    )),
    Section("⏱", "Ответственность пользователя Розетки", listOf(
        "Вы отвечаете за расчёт времени заряда — берите длительность с запасом.",
        "Освободите розетку и парковку к концу брони — за вами очередь.",
        "Не успеваете? Свяжитесь с владельцем заранее и продлите бронь, если часы свободны.",
        "Только штатное оборудование — никаких самодельных адаптеров.",
        "Уважайте дом владельца: не мусорьте, не шумите в ночные часы."
    )),
    Section("🅿️", "Нюансы парковки", listOf(
        "«Собственная парковка» — место гарантировано: двор, гараж или парковочное место владельца.",
        "«Общественная парковка» — место не гарантировано: ориентируйтесь на обстановку.",
        "Перед поездкой внимательно читайте инструкцию по доступу.",
        "Для кемперов и трейлеров: заранее уточняйте габариты въезда и радиус разворота."
    )),
    Section("📅", "Нюансы бронирования", listOf(
        "Бронирование не накладывает обязательств: гость может отменить в любой момент до начала; владелец — не позднее чем за сутки.",
        "Подтверждённое время — договорённость: соблюдайте её, чтобы не задерживать других.",
        "Часы, занятые подтверждёнными бронями и активными запросами, недоступны для выбора.",
        "Продление — по согласованию с владельцем, если следующие часы свободны."
    )),
    Section("🚐", "Путешественникам с автодомами, кемперами и трейлерами", listOf(
        "«Напряжение в помощь!» — это ещё и сеть «домашних кемпстоянов»: подключите бортовую электросистему к розетке 220 В.",
        "При бронировании указывайте габариты и необходимость развернуться с прицепом.",
        "Для ночёвки бронируйте вечер + утро с запасом.",
        "Соблюдайте тишину в ночные часы — вы в жилом районе. Поблагодарите владельца отзывом."
    )),
    Section("❓", "Частые вопросы (FAQ)", listOf(
        "Нужна ли своя зарядная станция, чтобы быть владельцем? Нет. Достаточно исправной розетки 220 В на отдельной линии с автоматом и УЗО.",
        "Как быстро зарядится автомобиль? 3,5 кВт ≈ 15–20 км запаса хода в час. Ночь у розетки — полный повседневный запас.",
        "Кто отвечает за безопасность линии? Владелец — за проводку, автомат и УЗО; гость — за свой штатный кабель.",
        "Можно ли заряжаться в дождь? Штатным кабелем и исправной уличной розеткой с защитой — да.",
        "Можно ли приехать без брони? Нет — часы подтверждает владелец.",
        "Как формируется цена? Цену часа назначает владелец. Гость видит её до брони и оплачивает время заранее."
    ))
)
