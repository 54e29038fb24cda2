package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.ValueAnimator

/**
 * An animator update step written as a lambda, e.g. `OnUpdate { distance }` for the info
 * screen's transition, whose step reads the lazily computed travel distance.
 */
fun interface OnUpdate : ValueAnimator.AnimatorUpdateListener
