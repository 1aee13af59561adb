package com.alnomex.evgenie.backend.model;

/**
 * A backend user: id, nickname and main email; the field names are the JSON keys.
 */
public class UserMessage {
    private String did;
    private String pseudo;
    private String main_email;

    public String getDid() {
        return this.did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getPseudo() {
        return this.pseudo;
    }

    public void setPseudo(String pseudo) {
        this.pseudo = pseudo;
    }

    public String getMain_email() {
        return this.main_email;
    }

    public void setMain_email(String main_email) {
        this.main_email = main_email;
    }
}
