package com.zalrebex.zangi.core.utils

import java.util.Timer

/**
 * A timer whose thread carries the given name, so that it can be told apart in thread dumps.
 */
class NamedTimer(name: String) : Timer(name)
