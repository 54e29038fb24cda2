package com.zalrebex.zangi.core.utils

/**
 * PeriodicTimer starts suspended and moves to resumed on resume.
 */
enum class TimerState(value: Int) {
    suspended(0),
    resumed(1)
}
