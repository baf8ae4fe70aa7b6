/*
 * Route strings under which the navigation graph registers its three screens.
 */
package cn.evvonia.cherrycall.ui

internal object CherryCallDestinations {
    const val DIAL_ROUTE = "dial"
    const val CONTACTS_ROUTE = "contacts"
    const val CONNECT_RECORD_ROUTE = "record"
}
