package com.alnomex.evgenie.model;

/**
 * Defines the "more" menu options on an event
 * 
 */
public enum EnumEventMoreOption
{
	/**
	 * Lowercase names are used as written; renaming one changes name() and valueOf().
	 */
	clone, ask_eugenie, save_as_model, contributions, device_participation,
	life_cycle
}
