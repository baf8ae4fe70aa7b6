/*
 * Builds the app's navigation host, mapping each route string to a screen composable that receives
 * the same HomeViewModel. The graph starts on the dial route unless a caller passes another start
 * destination or its own controller.
 */
package cn.evvonia.cherrycall.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import cn.evvonia.cherrycall.ui.contacts.ContactsRoute
import cn.evvonia.cherrycall.ui.dial.DialRoute
import cn.evvonia.cherrycall.ui.home.HomeViewModel
import cn.evvonia.cherrycall.ui.record.ConnectRecordRoute

@Composable
internal fun CherryCallNavGraph(
    viewModel: HomeViewModel,
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
    startDestination: String = CherryCallDestinations.DIAL_ROUTE
) {
    // The builder lambda is remembered keyed on viewModel, so it is rebuilt only when a different
    // view model instance is passed.
    val builder: NavGraphBuilder.() -> Unit = remember(viewModel) {
        {
            composable(CherryCallDestinations.DIAL_ROUTE) {
                DialRoute(viewModel = viewModel)
            }
            composable(CherryCallDestinations.CONTACTS_ROUTE) {
                ContactsRoute(viewModel = viewModel)
            }
            composable(CherryCallDestinations.CONNECT_RECORD_ROUTE) {
                ConnectRecordRoute(viewModel = viewModel)
            }
        }
    }

    // startDestination should be one of the three routes registered above.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
        builder = builder
    )
}
