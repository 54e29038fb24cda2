/*
 * Categories for narrowing content lists: everything, media, files or links.
 */
package com.zalrebex.zangi.core.enums;

public enum ContentFilter {
    ALL, MEDIA, FILE, LINK
    ;
}
