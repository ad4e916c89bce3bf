/*
 * Declares one hook, onLauncherFinish, through which implementers are told a launcher step ended.
 */
package com.dalrerio.basic

interface ILauncherCallback {

	fun onLauncherFinish()
}
