/*
 * Single-method interface taking no arguments and returning nothing.
 */
package com.zenvivik.digitalpressuregauge_mg.callback;

public interface Callback {
    void invoke();
}
