/*
 * Receives a chosen highlight, and each popup menu action split into its type and data.
 */
package com.tordenex.reader.popup;

import c.a.a.a.b.e;

public interface PopupListener extends e
{
    void updateHighlight(String p_id, String p_title, String p_url);

    void onAnnotationAction(String p_action, String p_data);
}
