/*
 * Gives any collection a count() that returns its number of elements.
 */
package com.zalrebex.zangi.core.extensions

fun <T> Collection<T>.count() = this.size
