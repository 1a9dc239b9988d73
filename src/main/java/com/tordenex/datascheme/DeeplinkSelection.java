/*
 * Plain holder for a deeplink selection's category, label, tags and filters. The list setters
 * store the caller's list reference itself, so later changes to that list show through the
 * getters.
 */
package com.tordenex.datascheme;

import java.util.ArrayList;

public class DeeplinkSelection {
    private String category;
    private String label ;
    private ArrayList<String> tags;
    private ArrayList<String> filters;

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setFilters(ArrayList<String> filters) {
        this.filters = filters;
    }

    public ArrayList<String> getTags(){return tags;};
    public ArrayList<String> getFilters(){return filters;};

    public String getCategory(){return category;}
    public String getLabel(){return label;}
    public void setCategory(String v){category = v;}
    public void setLabel(String v){label = v;}

}
