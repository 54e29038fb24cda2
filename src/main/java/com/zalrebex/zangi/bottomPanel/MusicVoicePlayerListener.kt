package com.zalrebex.zangi.bottomPanel

/**
 * Handed to the smiles panel so that its animations can follow the voice player.
 */
interface MusicVoicePlayerListener
