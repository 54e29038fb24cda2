package com.zalrebex.zangi.bottomPanel

/**
 * Handed to the smiles panel by the screen that picks smiles through it.
 */
interface ChoseSmilesListener
