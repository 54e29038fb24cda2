package com.zalrebex.zangi.core.endtoend.services

/**
 * A top-level var, so any code can reassign this marker.
 */
var BAD_MESSAGE = "BAD"
