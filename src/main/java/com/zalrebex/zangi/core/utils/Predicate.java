package com.zalrebex.zangi.core.utils;

/**
 * A test on one item, for searches over collections.
 */
public interface Predicate<T> {

    boolean test(T item);
}
