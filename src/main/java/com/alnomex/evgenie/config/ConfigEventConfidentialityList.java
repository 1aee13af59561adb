/*
 * Typed list of confidentiality items; lookup, positions and defaults all come from
 * ConfigItemList.
 */
package com.alnomex.evgenie.config;

import java.io.Serializable;

public final class ConfigEventConfidentialityList extends ConfigItemList<ConfigEventConfidentiality> implements Serializable {
}
