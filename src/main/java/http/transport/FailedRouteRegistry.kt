/*
 * Keeps a set of failed routes, each stored once, with add, remove and lookup synchronized on the
 * registry instance.
 */
package http.transport

import app.http.Route

class FailedRouteRegistry {

    @JvmField
    val failedRoutes: MutableSet<Route> = mutableSetOf()

    @Synchronized
    fun removeRoute(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isFailedRoute(route: Route) = route in failedRoutes
}
