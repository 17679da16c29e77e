/*
 * Per-contact reply state: isSendable allows the next reply, and handler holds the pending reset.
 */
package it.pellatec.santinosafetysystem.utils.receiver;

import android.os.Handler;

public class SendableHandler {

    public boolean isSendable;
    public Handler handler;

    public SendableHandler(Handler handler, boolean isSendable) {
        this.handler = handler;
        this.isSendable = isSendable;
    }
}
