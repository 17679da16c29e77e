/*
 * Wraps a Handler made on the constructing thread. startDelay queues an empty runnable after the
 * given milliseconds and returns postDelayed's result, which is true when the runnable was queued.
 */
package it.pellatec.santinosafetysystem.utils.receiver;

import android.os.Handler;

public class PostDelayTimeoutHandler {

    public Handler post_delayed_timeout;

    public PostDelayTimeoutHandler() {
        post_delayed_timeout = new Handler();
    }

    public boolean startDelay(int delay) {
        /*ne istanzio di nuovi*/
        return post_delayed_timeout.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, delay );
    }

    public void destroy() {
    }

}
