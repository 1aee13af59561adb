/*
 * Typed list of state items; lookup, positions and defaults all come from ConfigItemList.
 */
package com.alnomex.evgenie.config;

import java.io.Serializable;

public final class ConfigEventStateList extends ConfigItemList<ConfigEventState> implements Serializable {
}
