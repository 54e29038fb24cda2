/*
 * Returns the exception's message, which is null when none was set.
 */
package com.zalrebex.zangi.core.extensions

fun Exception.localizedDescription() = this.message
