/*
 * An AppCompatButton with the XML inflation constructor and no behavior added.
 */
package com.dalrerio.core.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class SuperButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
