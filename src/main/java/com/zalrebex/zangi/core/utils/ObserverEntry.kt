/*
 * Pairs an observer object with the optional callback that NotificationCenter invokes for it.
 */
package com.zalrebex.zangi.core.utils

class ObserverEntry(val observer: Any, val callback: ((o: Any?) -> Unit)?)
