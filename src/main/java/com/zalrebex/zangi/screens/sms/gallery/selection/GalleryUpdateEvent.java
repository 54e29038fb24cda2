package com.zalrebex.zangi.screens.sms.gallery.selection;

/**
 * A listener that a gallery selection screen holds between registerUpdateEvent and
 * unregisterUpdateEvent.
 */
public interface GalleryUpdateEvent {
}
