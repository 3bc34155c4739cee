/*
 * Sign-in states carried by ZangiRegistrationEventArgs and parcelled by their constant name.
 */
package com.zalrebex.zangi.core.events;

public enum RegistrationState {
    REGISTRATION_OK, REGISTRATION_NOK, CONNECTION_NOK, REGISTRATION_INPROGRESS, UNREGISTRATION_INPROGRESS
}
