/*
 * SettingsDialog calls saveSettings with JSON text when something was edited, then onCancel on
 * closing.
 */
package com.tordenex.reader.settings;

import c.a.a.a.b.e;

public interface SettingsCallback extends e {

    void onCancel();

    void saveSettings(String settings);
}
