/*
 * Declares two hooks, one called on sign-in success and one on sign-up success.
 */
package com.dalrerio.basic

interface ISignCallback {

	fun onSignInSuccess()

	fun onSignUpSuccess()
}
