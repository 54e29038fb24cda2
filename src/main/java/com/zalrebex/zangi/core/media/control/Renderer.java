package com.zalrebex.zangi.core.media.control;

/**
 * The renderer a media controller hands out (getRenderer).
 */
public interface Renderer {
}
