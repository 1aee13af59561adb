/*
 * Holds either raw avatar bytes or an email hash with a Gravatar URL, depending on the constructor
 * used; hasAvatar is true only when non-null bytes were given.
 */
package com.alnomex.evgenie.backend.model;

public class AvatarResponse {
    public byte[] avatarContent;
    public String emailHash;
    public String gravatarUrl;

    public AvatarResponse(byte[] avatarContent) {
        this.avatarContent = avatarContent;
    }

    public AvatarResponse(String emailHash, String gravatarUrl) {
        this.gravatarUrl = gravatarUrl;
        this.emailHash = emailHash;
    }

    public boolean hasAvatar() {
        return this.avatarContent != null;
    }
}
