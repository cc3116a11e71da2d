/*
 * Holds a nested interface for accepted or rejected results.
 */
package com.melvatia.drumpadmachine;

interface Callbacks {
    interface ResultCallback {
        void onAccepted();
        void onRejected(int reason);
    }
}
