/*
 * Bean holding one nickname string; the no-argument constructor leaves it null until setNickName
 * is called.
 */
package com.alnomex.evgenie.backend.model;

public class CheckNameMessage {
    private String nick_name;

    public CheckNameMessage() {
    }

    public CheckNameMessage(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getNickName() {
        return this.nick_name;
    }

    public void setNickName(String nick_name) {
        this.nick_name = nick_name;
    }
}
