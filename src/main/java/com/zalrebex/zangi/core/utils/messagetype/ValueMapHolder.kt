/*
 * Holds a private map given at construction; MediaType's companion passes its code map.
 */
package com.zalrebex.zangi.core.utils.messagetype

open class ValueMapHolder<T, V>(private val valueMap: Map<T, V>)
