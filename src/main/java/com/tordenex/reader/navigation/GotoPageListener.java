/*
 * Receives page requests as text; the dialog passes false as the flag and the page slider passes
 * true.
 */
package com.tordenex.reader.navigation;

import c.a.a.a.b.e;

public interface GotoPageListener extends e
{
    void sendPageRequest(String message, Boolean p_isSilent);
}
