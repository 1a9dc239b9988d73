/*
 * Mutable pair of a section id and an int download status; the constructor and setters store
 * whatever they are given, with no check for a null id or for the status value's range.
 */
package com.valvora.ati.fr2.data.model.eReader;

public class SectionStatusModel {
    private String sectionId;
    private int downloadStatus;

    public SectionStatusModel(String sectionId, int downloadStatus) {
        this.sectionId = sectionId;
        this.downloadStatus = downloadStatus;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
