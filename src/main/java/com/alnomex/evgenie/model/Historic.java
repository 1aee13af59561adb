/*
 * Mutable holder of one message record: date, user, text, file.
 */
package com.alnomex.evgenie.model;

import java.io.File;
import java.util.Date;

public class Historic {

	public Date addDate;
	public String userId;
	public String msgText;
	public String userName;
	public File msgFile;
}
