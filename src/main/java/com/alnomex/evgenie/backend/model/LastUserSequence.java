/*
 * Bean holding one last-sequence string, null until setLast_seq stores a value.
 */
package com.alnomex.evgenie.backend.model;

public class LastUserSequence {
    private String last_seq;

    public String getLast_seq() {
        return this.last_seq;
    }

    public void setLast_seq(String last_seq) {
        this.last_seq = last_seq;
    }
}
