/*
 * Holds a mutable city string and a boolean flag, both required when constructed.
 */
package com.dramerix.data.event

class EventRefreshData(var city: String, var isRefresh: Boolean)
