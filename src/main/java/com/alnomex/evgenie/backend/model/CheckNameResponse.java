package com.alnomex.evgenie.backend.model;

import java.util.List;

/**
 * Answer to a nickname check: whether the name is free and, when it is not, free names to pick.
 */
public class CheckNameResponse {
    private boolean available;
    private List<String> suggestions;

    public boolean isAvailable() {
        return this.available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public List<String> getSuggestions() {
        return this.suggestions;
    }
}
