/*
 * Abstract SimpleResourceObserver subclass that passes its context argument straight through.
 */
package com.dalrerio.basic.net

import com.dalrerio.core.rx.SimpleResourceObserver

abstract class CommonObserver<T>(context: Any?) : SimpleResourceObserver<T>(context)
