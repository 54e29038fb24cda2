/*
 * Mutable module-internal holder pairing a string with two integer bounds.
 */
package com.zalrebex.zangi.core.model.sms

internal class MySimpleMatch(internal var start: Int, internal var end: Int, internal var match: String)
