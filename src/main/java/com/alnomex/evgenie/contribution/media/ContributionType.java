package com.alnomex.evgenie.contribution.media;

/**
 * The ContributionType enum represents the two kinds of contribution:
 *    - A messaging contribution
 *    - A media capture contribution
 */
public enum ContributionType {
    // The simple message type mode
	MSG, 
	// The media capture type mode
	MEDIA_CAPTURE
}
