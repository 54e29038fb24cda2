package com.zalrebex.zangi.interfaces;

/**
 * Gets the contact picked from a list: its number or identifier, and its e-mail if it has one.
 */
public interface PickListener {

    void onPick(String number, String email);
}
