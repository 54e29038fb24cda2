package com.zalrebex.zangi.core.api;

/**
 * Told when the data it shows has been loaded again.
 */
public interface Refreshable {
    void refresh();
}
