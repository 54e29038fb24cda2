/*
 * Holds the log tag that messaging code writes its lines under.
 */
package com.zalrebex.zangi.core.services.impl

object MessagingServiceConstants {
	val TAG = "MessagingService"
}
