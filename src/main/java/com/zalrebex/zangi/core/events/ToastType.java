/*
 * Enumerates the two requests that open or close the connecting toast.
 */
package com.zalrebex.zangi.core.events;

public enum ToastType {
    OPEN_CONNECTING_TOAST,
    CLOSE_CONNECTING_TOAST
}
