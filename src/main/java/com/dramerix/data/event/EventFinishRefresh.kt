/*
 * Also fieldless, so it differs from EventFinishLoadMore only by its type.
 */
package com.dramerix.data.event

class EventFinishRefresh
