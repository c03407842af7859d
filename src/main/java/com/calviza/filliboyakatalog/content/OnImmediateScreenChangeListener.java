package com.calviza.filliboyakatalog.content;

/**
 * Callback interface for when a view is entered immediately.
 */

public interface OnImmediateScreenChangeListener {
    /**
     * Called when the view enters into the IMMEDIATE window.
     */
    void onImmediateScreenEnter();

    /**
     * Called when the view exits from the IMMEDIATE window.
     */
    void onImmediateScreenExit();
}
