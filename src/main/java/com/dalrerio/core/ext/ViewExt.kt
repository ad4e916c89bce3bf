package com.dalrerio.core.ext

import android.widget.EditText

/** True when the field holds nothing but blanks. */
fun EditText.isEmpty(): Boolean = text.toString().trim().isEmpty()
