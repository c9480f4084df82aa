/*
 * Hosts the Compose UI and reads invite codes from deep-link intents, both at launch and when the
 * running activity gets a new intent. A found code is stored in the shared repository as pending,
 * and at launch this happens before the first composition. The UI is then drawn from that
 * repository with a capped font scale.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.EvStation
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.EvStation
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.example.data.repository.PakEvRepository
import com.example.ui.about.AboutScreen
import com.example.ui.account.AccountScreen
import com.example.ui.account.AccountViewModel
import com.example.ui.admin.AdminScreen
import com.example.ui.admin.AdminViewModel
import com.example.ui.blog.BlogDetailScreen
import com.example.ui.blog.BlogScreen
import com.example.ui.blog.BlogViewModel
import com.example.ui.components.IosTab
import com.example.ui.components.IosTabBar
import com.example.ui.detail.ChargerDetailScreen
import com.example.ui.detail.ChargerDetailViewModel
import com.example.ui.evs.EvDetailScreen
import com.example.ui.evs.EvsScreen
import com.example.ui.evs.EvsViewModel
import com.example.ui.host.CreateChargerScreen
import com.example.ui.host.HostModeScreen
import com.example.ui.list.ListScreen
import com.example.ui.list.ListViewModel
import com.example.ui.map.MapScreen
import com.example.ui.map.MapViewModel
import com.example.ui.theme.PakEvTheme
import com.example.ui.theme.PakOffWhite
import com.example.ui.trip.CalculatorScreen
import com.example.ui.trip.TripScreen
import com.example.ui.trip.TripViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val app get() = application as PakEvApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        handleDeepLinkIntent(intent)
        setContent {
            PakEvTheme {
                val baseDensity = LocalDensity.current
                // A system scale of 1.3 becomes 1.15, while 1.0 stays 1.0. Pixel density is kept,
                // so only text sizing is limited.
                val cappedFontScale = baseDensity.fontScale.coerceAtMost(1.15f)
                CompositionLocalProvider(
                    LocalDensity provides Density(baseDensity.density, cappedFontScale),
                ) {
                    PakEvApp(repository = app.repository)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one instead of the
        // launch intent.
        setIntent(intent)
        handleDeepLinkIntent(intent)
    }

    private fun handleDeepLinkIntent(intent: Intent?) {
        val data = intent?.data ?: return
        // Lookup order is the ref query parameter, then code, then the segment after an invite
        // path segment, so /invite/ABC yields ABC.
        val inviteCode = data.getQueryParameter("ref")
            ?: data.getQueryParameter("code")
            ?: run {
                val segments = data.pathSegments
                val inviteIdx = segments?.indexOf("invite") ?: -1
                // The bounds check gives null when invite is the last segment.
                if (inviteIdx >= 0 && inviteIdx + 1 < segments.size) segments[inviteIdx + 1] else null
            }
        // A blank or missing value leaves any existing pending code untouched.
        if (!inviteCode.isNullOrBlank()) {
            app.repository.setPendingInviteCode(inviteCode)
        }
    }
}

/*
 * Builds the app's whole Compose UI: a Scaffold whose bottom tab bar and NavHost share one
 * NavController, with long-lived view models created once here from the shared repository and
 * handed to each destination. Account state drives both the tab list and the badge on the Account
 * tab. Two effects react to session expiry and to pending invite codes by routing to the account
 * screen. The current back stack entry decides whether the tab bar shows and which tab is
 * highlighted, and tab taps navigate with saved state so each tab keeps its own back stack. Detail
 * screens get their arguments through typed routes read with toRoute.
 */
@Composable
fun PakEvApp(repository: PakEvRepository) {
    val navController = rememberNavController()
    // One SnackbarHostState is shared by the Scaffold's SnackbarHost and every place below that
    // shows a snackbar.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // These view models are requested outside the NavHost, so they belong to the enclosing
    // ViewModelStoreOwner rather than to a back stack entry. Every destination that receives one
    // shares the same instance, and its state survives switching tabs.
    val mapVm = viewModel<MapViewModel>(factory = repoFactory { MapViewModel(repository) })
    val listVm = viewModel<ListViewModel>(factory = repoFactory { ListViewModel(repository) })
    val evsVm = viewModel<EvsViewModel>(factory = repoFactory { EvsViewModel(repository) })
    val blogVm = viewModel<BlogViewModel>(factory = repoFactory { BlogViewModel(repository) })
    val accountVm = viewModel<AccountViewModel>(factory = repoFactory { AccountViewModel(repository) })
    val tripVm = viewModel<TripViewModel>(factory = repoFactory { TripViewModel(repository) })

    val accountState by accountVm.uiState.collectAsStateWithLifecycle()
    val isSignedIn by accountVm.isSignedIn.collectAsStateWithLifecycle()
    val pendingInvite by accountVm.pendingInviteCode.collectAsStateWithLifecycle()
    // The badge takes the larger of the locally unread alert count and the profile's unreadAlerts
    // figure. With three unread alerts loaded and a profile reporting five, the badge shows 5.
    // With a null profile it falls back to the local count, and signed-out users always get 0.
    val alertsBadge = if (isSignedIn) {
        accountState.alerts.count { !it.read }
            .coerceAtLeast(accountState.profile?.unreadAlerts ?: 0)
    } else {
        0
    }


    // Keyed on Unit, this collector runs for as long as PakEvApp stays composed. showSnackbar
    // suspends until the snackbar is dismissed or times out, so a second expiry event is handled
    // only after the first snackbar finishes.
    LaunchedEffect(Unit) {
        repository.sessionExpiredEvents.collect(SessionExpiredCollector(navController, snackbarHostState))
    }

    // Re-runs whenever the invite code changes. isSignedIn is read at that moment but is not a
    // key, so signing in or out alone does not re-trigger this navigation.
    LaunchedEffect(pendingInvite) {
        if (!pendingInvite.isNullOrBlank() && !isSignedIn) {
            navController.navigate(AccountRoute) {
                // The tab bar's flags, so the Map tab still leads back to the map.
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    // Requires both a signed-in session and the profile flag; a null profile counts as not admin.
    val isAdmin = isSignedIn && accountState.profile?.isAdmin == true
    // Admins get the Admin tab in place of the Chargers tab.
    val tabs = remember(isAdmin) {
        // Keyed on isAdmin, so the list is rebuilt only when admin status flips. The tag strings
        // are what the tab bar reports back, and onSelected uses them to find the route.
        listOf(
            TopLevelTab(MapRoute, "Map", Icons.Filled.Map, Icons.Outlined.Map, "map"),
            TopLevelTab(TripRoute, "Trip", Icons.Filled.Route, Icons.Outlined.Route, "trip"),
            if (isAdmin) {
                TopLevelTab(AdminRoute, "Admin", Icons.Filled.AdminPanelSettings, Icons.Outlined.AdminPanelSettings, "admin")
            } else {
                TopLevelTab(ListRoute, "Chargers", Icons.Filled.EvStation, Icons.Outlined.EvStation, "list")
            },
            TopLevelTab(EvsRoute, "EVs", Icons.Filled.DirectionsCar, Icons.Outlined.DirectionsCar, "evs"),
            TopLevelTab(AccountRoute, "Account", Icons.Filled.AccountCircle, Icons.Outlined.AccountCircle, "account"),
        )
    }
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    // A null destination occurs before the NavHost has set its first entry, so the bar is already
    // shown on the first frame. Detail, host, create, calculator and about screens hide it.
    val showBottomBar = currentDestination == null ||
        currentDestination.hasRoute(MapRoute::class) ||
        currentDestination.hasRoute(ListRoute::class) ||
        currentDestination.hasRoute(EvsRoute::class) ||
        currentDestination.hasRoute(BlogRoute::class) ||
        currentDestination.hasRoute(AdminRoute::class) ||
        currentDestination.hasRoute(TripRoute::class) ||
        currentDestination.hasRoute(AccountRoute::class)

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // Each TopLevelTab becomes an IosTab keyed by its tag, and only the Account tab
                // carries the alert badge. The highlighted tag comes from the first tab whose
                // route type matches the current destination. On BlogRoute no tab in the list
                // holds that route, so the bar is shown with nothing highlighted.
                IosTabBar(
                    tabs = tabs.map { t ->
                        IosTab(
                            t.tag,
                            t.label,
                            t.unselectedIcon,
                            t.selectedIcon,
                            if (t.route is AccountRoute) alertsBadge else 0,
                        )
                    },
                    selected = tabs.firstOrNull { t ->
                        when (t.route) {
                            is MapRoute -> currentDestination?.hasRoute(MapRoute::class) == true
                            is ListRoute -> currentDestination?.hasRoute(ListRoute::class) == true
                            is EvsRoute -> currentDestination?.hasRoute(EvsRoute::class) == true
                            is BlogRoute -> currentDestination?.hasRoute(BlogRoute::class) == true
                            is AdminRoute -> currentDestination?.hasRoute(AdminRoute::class) == true
                            is TripRoute -> currentDestination?.hasRoute(TripRoute::class) == true
                            is AccountRoute -> currentDestination?.hasRoute(AccountRoute::class) == true
                            else -> false
                        }
                    }?.tag,
                    onSelected = { selected ->
                        tabs.first { it.tag == selected.key }.route
                            .let { route ->
                                navController.navigate(route) {
                                    // Popping to the graph's start destination with saveState
                                    // stops the back stack from growing as tabs are tapped. The
                                    // popped stack is stored so that restoreState can bring it
                                    // back when that tab is chosen again.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    // Tapping the tab that is already current reuses its entry
                                    // instead of pushing a duplicate.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                    },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = PakOffWhite,
        contentWindowInsets = WindowInsets(0.dp),
    ) { padding ->
        // Keep screen content clipped to the area inside the scaffold padding.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
        // The NavHost sits inside the clipped Box, so fade transitions stay within the scaffold's
        // padded area. Enter fades take 180 ms and exit fades 160 ms.
        NavHost(
            navController = navController,
            startDestination = MapRoute,
            enterTransition = { fadeIn(animationSpec = tween(180)) },
            exitTransition = { fadeOut(animationSpec = tween(160)) },
        ) {
            composable<MapRoute> {
                // The map passes the user's location to listVm for the Chargers list. TripRoute
                // reads the location from mapVm's own state instead.
                MapScreen(
                    viewModel = mapVm,
                    onChargerClick = { navController.navigate(ChargerDetailRoute(it)) },
                    onAboutClick = { navController.navigate(AboutRoute) },
                    onUserLocation = { lat, lng -> listVm.updateUserLocation(lat, lng) },
                    onAddChargerClick = {
                        if (isSignedIn) {
                            // Host form errors are cleared before the create screen opens, so
                            // errors from an earlier attempt don't appear on the new form. Every
                            // path to CreateChargerRoute clears them first.
                            accountVm.clearHostFormErrors()
                            navController.navigate(CreateChargerRoute)
                        } else {
                            // Signed-out users are sent to the account screen and shown a snackbar
                            // instead of the create form.
                            navController.navigate(AccountRoute) {
                                // The tab bar's flags, so the Map tab still leads back to the map.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                            scope.launch { showSignInToAddChargerSnackbar(snackbarHostState) }
                        }
                    },
                    onTripClick = {
                        navController.navigate(TripRoute) {
                            // These are the same flags the bottom bar uses, so opening Trip from
                            // the map acts exactly like tapping the Trip tab.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                )
            }
            composable<ListRoute> {
                ListScreen(
                    viewModel = listVm,
                    onChargerClick = { navController.navigate(ChargerDetailRoute(it)) },
                )
            }
            composable<EvsRoute> {
                EvsScreen(
                    viewModel = evsVm,
                    onOpenEvDetail = { slug -> navController.navigate(EvDetailRoute(slug)) },
                )
            }
            composable<BlogRoute> {
                BlogScreen(
                    viewModel = blogVm,
                    onOpenArticle = { slug -> navController.navigate(BlogDetailRoute(slug)) },
                )
            }
            composable<AccountRoute> {
                AccountScreen(
                    viewModel = accountVm,
                    onChargerClick = { navController.navigate(ChargerDetailRoute(it)) },
                    onHostClick = { navController.navigate(HostModeRoute) },
                    onCreateClick = {
                        accountVm.clearHostFormErrors()
                        navController.navigate(CreateChargerRoute)
                    },
                    onAboutClick = { navController.navigate(AboutRoute) },
                    onAdminClick = { navController.navigate(AdminRoute) },
                )
            }
            // The typed route is decoded from the entry's arguments, so chargerId arrives with the
            // navigation call.
            composable<ChargerDetailRoute> { entry ->
                val route = entry.toRoute<ChargerDetailRoute>()
                // Keying by charger id gives each charger its own ChargerDetailViewModel, and the
                // route's charger id is passed to its constructor. Because it is created inside this
                // destination, it belongs to this back stack entry rather than to the app-wide
                // owner.
                val detailVm = viewModel<ChargerDetailViewModel>(
                    key = "charger_${route.chargerId}",
                    factory = ChargerDetailViewModelFactory(route, repository),
                )
                ChargerDetailScreen(viewModel = detailVm, onBack = { navController.popBackStack() }, onAccountClick = {
                    navController.navigate(AccountRoute) {
                        // The tab bar's flags, so the Map tab still leads back to the map.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                })
            }
            // EV and blog details reuse the shared evsVm and blogVm rather than creating their own
            // view model, and pass only the slug taken from the route.
            composable<EvDetailRoute> { entry ->
                val route = entry.toRoute<EvDetailRoute>()
                EvDetailScreen(
                    slug = route.slug,
                    viewModel = evsVm,
                    onBack = { navController.popBackStack() },
                )
            }
            composable<BlogDetailRoute> { entry ->
                val route = entry.toRoute<BlogDetailRoute>()
                BlogDetailScreen(
                    slug = route.slug,
                    viewModel = blogVm,
                    onBack = { navController.popBackStack() },
                )
            }
            // Host mode, the create screen and the Account tab all work on accountVm, so form
            // state and errors are shared among them.
            composable<HostModeRoute> {
                HostModeScreen(
                    viewModel = accountVm,
                    onBack = { navController.popBackStack() },
                    onCreateClick = {
                        accountVm.clearHostFormErrors()
                        navController.navigate(CreateChargerRoute)
                    },
                )
            }
            composable<CreateChargerRoute> {
                // Both finishing and backing out just pop this screen, returning to whichever
                // screen opened it.
                CreateChargerScreen(
                    viewModel = accountVm,
                    onBack = { navController.popBackStack() },
                    onDone = { navController.popBackStack() },
                )
            }
            composable<AdminRoute> {
                // Unlike the top-level view models, AdminViewModel is created inside the
                // destination, so it is scoped to the AdminRoute back stack entry. It is only
                // built once the Admin screen is actually visited.
                val adminVm = viewModel<AdminViewModel>(factory = AdminViewModelFactory(repository))
                AdminScreen(
                    viewModel = adminVm,
                    onChargerClick = { navController.navigate(ChargerDetailRoute(it)) },
                    onBlogClick = { navController.navigate(BlogRoute) },
                )
            }
            composable<TripRoute> {
                // Collecting mapVm's state here makes the trip screen recompose with each new map
                // location. The coordinates come from the map view model, not from tripVm.
                val mapState by mapVm.uiState.collectAsStateWithLifecycle()
                TripScreen(
                    viewModel = tripVm,
                    userLat = mapState.userLat,
                    userLng = mapState.userLng,
                    onOpenCharger = { navController.navigate(ChargerDetailRoute(it)) },
                    onOpenCalculator = { navController.navigate(CalculatorRoute) },
                    onOpenNews = { navController.navigate(BlogRoute) },
                )
            }
            composable<CalculatorRoute> {
                // Only the petrol price is taken from tripVm's options, so the calculator starts
                // from whatever price the trip options currently hold.
                val petrol = tripVm.uiState.collectAsStateWithLifecycle().value.options.petrolRs
                CalculatorScreen(petrolPrice = petrol, onBack = { navController.popBackStack() })
            }
            composable<AboutRoute> {
                AboutScreen(onBack = { navController.popBackStack() })
            }
        }
        }
    }
}

/**
 * Wraps a lambda in a ViewModelProvider.Factory so that view models needing the repository can be
 * built through viewModel(). The factory ignores modelClass and casts the lambda's result to T.
 * That cast holds because each call site pairs viewModel<X> with a lambda returning X. The
 * provider calls create only when its store has no instance for that key yet.
 */
@Suppress("UNCHECKED_CAST")
private inline fun <reified VM : ViewModel> repoFactory(
    crossinline create: () -> VM,
) = object : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
}
