/*
 * Top-level media picker pointer, set from intent extras by SecureEditor.
 */
@file:JvmName("SecureEditorKt")

package com.alteria.secureoffice

var mMediaPickerPointer: Long = 0
