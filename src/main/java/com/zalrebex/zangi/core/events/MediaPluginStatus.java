/*
 * The outcome of each media plugin step, as a success and failure pair.
 */
package com.zalrebex.zangi.core.events;

public enum MediaPluginStatus {
    PREPARED_OK,
    PREPARED_NOK,
    STARTED_OK,
    STARTED_NOK,
    PAUSED_OK,
    PAUSED_NOK,
    STOPPED_OK,
    STOPPED_NOK
}
