/*
 * Callbacks telling whether a started download completed or was stopped.
 */
package com.calmebex.sisyphus;

interface CompletionListener {
    void onCompleted();

    void onStopped();
}
