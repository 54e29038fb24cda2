/*
 * Two ints fixed at construction: the setters are private and the class never calls them.
 */
package com.zalrebex.zangi.core.filemanager

class IntPair(first: Int, second: Int) {
    var first: Int = first
        private set
    var second: Int = second
        private set
}
