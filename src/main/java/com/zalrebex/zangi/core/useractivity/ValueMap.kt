/*
 * Open base class holding a private key-to-value map given at construction.
 */
package com.zalrebex.zangi.core.useractivity

open class ValueMap<T, V>(private val valueMap: Map<T, V>)
