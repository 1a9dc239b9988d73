/*
 * Declares a single no-argument refresh callback that implementing classes supply.
 */
package com.valvora.ati.fr2.ui.focus_review;

public interface RefreshListener {

    void refresh();

}
