package com.zalrebex.zangi.core.dataaccess.dao

/**
 * Common base of the data access objects that map rows of one table to objects of type T.
 */
abstract class BaseDao<T>
