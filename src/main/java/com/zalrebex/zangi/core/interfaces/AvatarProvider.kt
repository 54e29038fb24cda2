package com.zalrebex.zangi.core.interfaces

/**
 * What loads contact avatars; the avatar view's helper registers itself with the engine as one.
 */
interface AvatarProvider
