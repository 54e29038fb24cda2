/*
 * Gives any map a count() that returns its number of entries.
 */
package com.zalrebex.zangi.core.extensions

fun <K, V> Map<K, V>.count() = this.size
