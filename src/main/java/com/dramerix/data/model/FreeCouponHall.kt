/*
 * Pairs one Grabbings value with a WaitBegin list, defaulting to a default Grabbings and an empty
 * list.
 */
package com.dramerix.data.model

data class FreeCouponHall(val grabbings: Grabbings? = Grabbings(), val waitBegin: List<WaitBegin>? = listOf())
