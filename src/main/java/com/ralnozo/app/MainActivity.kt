/*
 * Hosts the app's only activity and its Compose UI. At start it restores a stored user into
 * SessionHolder when an access token exists. onCreate and onNewIntent both pass the intent to an
 * OAuth deep-link handler, which saves the tokens, refreshes the profile on the IO dispatcher and
 * then signals SessionHolder. MainApp reacts to that signal by popping back to Home, refreshes the
 * profile every 90 seconds while a user is set, and shows a blocking dialog when the server
 * requires a newer build. It also wires every route into one NavHost under a bottom bar that shows
 * only on five top-level routes and polls the unread count.
 */
package com.ralnozo.app

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.screens.*
import com.ralnozo.app.ui.theme.PlugShareTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The session is restored before setContent so the first composition already reads the stored
     * user. The intent is also handled here because a cold start from the deep link arrives
     * through onCreate rather than onNewIntent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as PlugShareApp
        if (app.tokenStorage.accessToken != null) {
            SessionHolder.setUser(app.tokenStorage.loadUser())
        }
        handleOAuthIntent(intent)
        setContent { PlugShareTheme { MainApp() } }
    }

    /**
     * Handles the redirect when the system delivers a new intent to this existing activity, so a
     * later login reaches the same token handling.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleOAuthIntent(intent)
    }

    /**
     * Only URIs whose scheme and host both match and that carry both access_token and
     * refresh_token are accepted; if any piece is missing, it returns without touching storage.
     * The tokens are stored before the coroutine starts, so refreshProfile already sends the new
     * Bearer header through ApiClient's interceptor.
     */
    private fun handleOAuthIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "ralnozo" || data.host != "oauth") return
        val access = data.getQueryParameter("access_token") ?: return
        val refresh = data.getQueryParameter("refresh_token") ?: return
        val app = application as PlugShareApp
        app.tokenStorage.accessToken = access
        app.tokenStorage.refreshToken = refresh
        // Network work runs off the main thread. notifyOAuthLogin runs after the refresh attempt
        // even if that attempt threw an Exception, so a failed refresh still moves the UI away
        // from the login screens.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Repositories.refreshProfile()
            } catch (_: Exception) {
                // A failed profile refresh does not block the login notification
            }
            SessionHolder.notifyOAuthLogin()
        }
    }
}

@Composable
fun MainApp() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The first element of hierarchy is the destination itself, so this is the route of the top
    // back-stack entry, or null while no entry exists.
    val currentRoute = backStackEntry?.destination?.hierarchy?.firstOrNull()?.route
    val user by SessionHolder.user.collectAsState()

    val oauthLoginEvent by SessionHolder.oauthLoginEvent.collectAsState()
    // The effect is keyed on the event value, so each new value restarts it; values of 0 or below
    // are ignored. inclusive = false removes everything above Home but keeps Home, e.g. a stack of
    // Home, Login and Register becomes Home alone.
    LaunchedEffect(oauthLoginEvent) {
        if (oauthLoginEvent > 0) {
            navController.popBackStack(Screen.Home.route, inclusive = false)
        }
    }

    // Lives as long as MainApp stays composed. user.value is read on each pass, so a logout stops
    // the refreshes without restarting the effect, and delay is where cancellation takes effect.
    LaunchedEffect(Unit) {
        while (true) {
            if (SessionHolder.user.value != null) {
                Repositories.refreshProfile()
            }
            delay(90_000L)
        }
    }

    val currentVersionCode = BuildConfig.VERSION_CODE
    var updateRequired by remember { mutableStateOf(false) }
    var updateApkUrl by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // A null result skips the check, and a minimum of 0 or less turns it off. For example,
        // with a minimum of 12 and this build at 11, the dialog is shown with the returned
        // apk_url, while a build at 12 passes.
        val info = Repositories.getVersionInfo() ?: return@LaunchedEffect
        if (info.min_android_version_code > 0 && currentVersionCode < info.min_android_version_code) {
            updateRequired = true
            updateApkUrl = info.apk_url
        }
    }
    // The dialog is drawn over everything else, and its onDismissRequest does nothing, so tapping
    // outside or pressing back does not close it.
    if (updateRequired) {
        UpdateRequiredDialog(apkUrl = updateApkUrl)
    }

    val bottomRoutes = listOf(
        Screen.Home.route, Screen.Map.route, Screen.Bookings.route,
        Screen.Notifications.route, Screen.Profile.route
    )
    // Routes with arguments, such as detail, chat and reviews, are not in this list, so the bar is
    // hidden on those screens.
    val showBottomBar = currentRoute in bottomRoutes

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                BottomBar(navController = navController, currentRoute = currentRoute, loggedIn = user != null)
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(Modifier.padding(padding)) {
            NavHost(
                navController = navController,
                startDestination = Screen.Home.route
            ) {
                composable(Screen.Home.route) { HomeScreen(navController) }
                composable(Screen.Login.route) { LoginScreen(navController) }
                composable(Screen.Register.route) { RegisterScreen(navController) }
                composable(Screen.Map.route) { MapScreen(navController) }
                // Argument screens read their value with getInt under the same name declared in
                // navArgument. Bundle.getInt returns 0 for a key it does not hold, so the names
                // here and in the route must match.
                composable(Screen.ChargerDetail.route, arguments = listOf(
                    navArgument("id") { type = NavType.IntType }
                )) { ChargerDetailScreen(navController, it.arguments!!.getInt("id")) }
                composable(Screen.ChargerEdit.route, arguments = listOf(
                    navArgument("id") { type = NavType.IntType }
                )) { ChargerEditScreen(navController, it.arguments!!.getInt("id")) }
                composable(Screen.ChargerCreate.route) { ChargerCreateScreen(navController) }

                composable(Screen.Bookings.route) { BookingsScreen(navController) }
                composable(Screen.BookingDetail.route, arguments = listOf(
                    navArgument("bookingId") { type = NavType.IntType }
                )) { BookingDetailScreen(navController, it.arguments!!.getInt("bookingId")) }

                composable(Screen.Favorites.route) { FavoritesScreen(navController) }
                composable(Screen.Notifications.route) { NotificationsScreen(navController) }
                composable(Screen.Profile.route) { ProfileScreen(navController) }
                composable(Screen.Chat.route, arguments = listOf(
                    navArgument("bookingId") { type = NavType.IntType }
                )) { ChatScreen(navController, it.arguments!!.getInt("bookingId")) }
                composable(Screen.Reviews.route, arguments = listOf(
                    navArgument("chargerId") { type = NavType.IntType }
                )) { ReviewsScreen(navController, it.arguments!!.getInt("chargerId")) }
                composable(Screen.Instructions.route) {
                    InstructionsScreen(navController)
                }
                composable(Screen.About.route) {
                    AboutScreen(navController)
                }
                composable(Screen.Settings.route) {
                    SettingsScreen(navController)
                }
            }
        }
    }
}

/**
 * Describes one tab. When requiresAuth is true, a guest who taps the tab is sent to Login instead.
 */
private data class BottomItem(
    val screen: Screen,
    val label: String,
    val icon: ImageVector,
    val requiresAuth: Boolean
)

/**
 * The order of the items list is the order the tabs are shown. Tab taps either redirect guests or
 * switch tabs with their own saved back stacks.
 */
@Composable
private fun BottomBar(
    navController: NavHostController,
    currentRoute: String?,
    loggedIn: Boolean
) {
    val items = listOf(
        BottomItem(Screen.Home, "Главная", Icons.Filled.Home, false),
        BottomItem(Screen.Map, "Карта", Icons.Filled.ElectricBolt, false),
        BottomItem(Screen.Bookings, "Брони", Icons.Filled.Bookmarks, true),
        BottomItem(Screen.Notifications, "Уведомления", Icons.Filled.Notifications, true),
        BottomItem(Screen.Profile, "Профиль", Icons.Filled.Person, false),
    )

    /**
     * Both remember and the effect are keyed on loggedIn and currentRoute. So every tab change or
     * login change resets the count to 0, fetches it at once and then refetches it every 30
     * seconds. The loop condition reads the captured parameter, so only cancellation through a key
     * change or leaving composition ends it.
     */
    val unread = remember(loggedIn, currentRoute) { mutableIntStateOf(0) }
    LaunchedEffect(loggedIn, currentRoute) {
        if (loggedIn) {
            unread.intValue = Repositories.getUnreadCount()
            while (loggedIn) {
                delay(30_000L)
                unread.intValue = Repositories.getUnreadCount()
            }
        }
    }

    NavigationBar {
        items.forEach { item ->
            val selected = currentRoute == item.screen.route
            NavigationBarItem(
                selected = selected,
                onClick = {
                    if (!loggedIn && item.requiresAuth) {
                        // Guests tapping Bookings or Notifications land on Login rather than on
                        // the tab.
                        navController.navigate(Screen.Login.route)
                    } else {
                        // Tapping the tab that is already shown does nothing.
                        if (currentRoute != item.screen.route) {
                            // popUpTo Home with saveState and restoreState keeps a separate back
                            // stack for each tab: leaving a tab saves its stack and returning
                            // restores it. launchSingleTop avoids stacking a second copy of the
                            // same destination.
                            navController.navigate(item.screen.route) {
                                popUpTo(Screen.Home.route) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    }
                },
                icon = {
                    if (item.screen.route == Screen.Notifications.route && unread.intValue > 0) {
                        // The badge shows the raw count with no cap, so 120 unread appears as 120
                        // on a single line.
                        BadgedBox(badge = { Badge { Text("${unread.intValue}", maxLines = 1) } }) {
                            Icon(item.icon, contentDescription = item.label)
                        }
                    } else {
                        Icon(item.icon, contentDescription = item.label)
                    }
                },
                label = { Text(item.label, maxLines = 1) }
            )
        }
    }
}

/**
 * A relative apkUrl is joined to the API base after that base's trailing slash is removed, so base
 * "B/" with "/f.apk" becomes "B/f.apk". Any value starting with http is used as it is. The result
 * is opened with ACTION_VIEW in a new task.
 */
@Composable
private fun UpdateRequiredDialog(apkUrl: String) {
    val context = LocalContext.current
    // The dismiss button only brings the app's first task to the front; updateRequired stays true,
    // so the dialog remains shown.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Доступна новая версия") },
        text = { Text("Текущая версия устарела. Установите обновление для продолжения работы.") },
        confirmButton = {
            Button(onClick = {
                val base = Repositories.apiBaseUrl().removeSuffix("/")
                val full = if (apkUrl.startsWith("http")) apkUrl else "$base$apkUrl"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(full))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }) { Text("Открыть страницу загрузки") }
        },
        dismissButton = {
            TextButton(onClick = {
                // Bring the app's own task back to the front.
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                activityManager?.appTasks?.firstOrNull()?.let { task ->
                    task.moveToFront()
                }
            }) { Text("Позже") }
        }
    )
}
