/*
 * Contract for sending an SMS to the given phone number.
 */
package it.pellatec.santinosafetysystem.utils.manager;

public interface INotificationManager {

    public void sendSMS(String numero);
}
