/*
 * Defines only a private log tag taken from ZangiMessage's simple name.
 */
package com.zalrebex.zangi.core.model.sms

private val TAG: String = ZangiMessage::class.java.simpleName
