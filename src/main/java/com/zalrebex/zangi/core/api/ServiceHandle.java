/*
 * Adds no methods to Startable, so it only names a Startable by a separate type.
 */
package com.zalrebex.zangi.core.api;

public interface ServiceHandle extends Startable {
}
