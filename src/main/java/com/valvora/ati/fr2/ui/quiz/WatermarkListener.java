/*
 * Callback that receives the watermark image URLs once they have loaded.
 */
package com.valvora.ati.fr2.ui.quiz;

public interface WatermarkListener {
    void onWatermarkImagesLoaded(String[] watermarkUrls);
}
