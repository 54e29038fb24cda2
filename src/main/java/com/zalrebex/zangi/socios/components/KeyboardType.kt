/*
 * Names the input styles that ZTextField.keyboardStyleType turns into Android input types.
 */
package com.zalrebex.zangi.socios.components

enum class KeyboardType {
    normal, phone, email, password;
}
