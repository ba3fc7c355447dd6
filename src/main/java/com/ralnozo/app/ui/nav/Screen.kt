/*
 * Lists every navigation destination as a sealed set of objects, each holding a route pattern.
 * Patterns with a brace placeholder such as {id} also offer a route function that fills in a
 * concrete number for navigating.
 */
package com.ralnozo.app.ui.nav

sealed class Screen(val route: String) {
    data object Login : Screen("login")
    data object Register : Screen("register")
    data object Home : Screen("home")
    data object Map : Screen("map")
    data object Notifications : Screen("notifications")
    /**
     * The pattern keeps the literal "{id}" to match against, while route(5) builds "charger/5".
     */
    data object ChargerDetail : Screen("charger/{id}") {
        fun route(id: Int) = "charger/$id"
    }
    data object ChargerCreate : Screen("charger_create")
    data object ChargerEdit : Screen("charger_edit/{id}") {
        fun route(id: Int) = "charger_edit/$id"
    }
    data object Bookings : Screen("bookings")
    /**
     * BookingDetail and Chat both take a bookingId, but their different prefixes send the same
     * number to separate screens.
     */
    data object BookingDetail : Screen("booking/{bookingId}") {
        fun route(bookingId: Int) = "booking/$bookingId"
    }
    data object Chat : Screen("chat/{bookingId}") {
        fun route(bookingId: Int) = "chat/$bookingId"
    }
    data object Instructions : Screen("instructions")
    data object Profile : Screen("profile")
    data object Favorites : Screen("favorites")
    data object Reviews : Screen("reviews/{chargerId}") {
        fun route(chargerId: Int) = "reviews/$chargerId"
    }
    data object Settings : Screen("settings")
    data object About : Screen("about")
}
