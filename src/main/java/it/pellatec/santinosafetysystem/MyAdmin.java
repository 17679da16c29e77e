package it.pellatec.santinosafetysystem;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets MainActivity lock the screen (force-lock, res/xml/device_admin.xml).
 */
public class MyAdmin extends DeviceAdminReceiver {
}
