/*
 * Marker interface with no members that limits which payment data an IEPayStrategy accepts.
 */
package com.prilaria.pay.internal

interface IEPayInfo
