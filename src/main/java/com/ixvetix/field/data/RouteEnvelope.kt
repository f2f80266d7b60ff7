/*
 * Gson wrapper around one route, which is nullable, so readers must handle null.
 */
package com.ixvetix.field.data

data class RouteEnvelope(val route: RouteDto?)
