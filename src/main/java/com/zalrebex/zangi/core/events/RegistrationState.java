/*
 * Stages and results of registration, unregistration, connection and login, plus deletion.
 */
package com.zalrebex.zangi.core.events;

public enum RegistrationState {
    REGISTRATION_OK,
    REGISTRATION_NOK,
    REGISTRATION_INPROGRESS,
    UNREGISTRATION_OK,
    UNREGISTRATION_NOK,
    UNREGISTRATION_INPROGRESS,
    CONNECTION_NOK,
    LOGIN_SUCCESS,
    DELETE
}
