/*
 * Keeps, in static fields, the user's chosen list of event lives and a map of configured lives
 * that are missing from it. getConfig lazily starts from a cloned full list, refreshConfig
 * rebuilds from the full configuration minus those removals, and isEventAllowed checks an event's
 * life against the current list.
 */
package com.alnomex.evgenie.controller;

import com.alnomex.evgenie.config.ConfigEventLife;
import com.alnomex.evgenie.config.ConfigEventLifeList;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EvEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores config info for user.
 * Will remove lives that user has deselected.
 */
public class EventLifeCache {

	private static ConfigEventLifeList config;
	private static Map<String, ConfigEventLife> removedLives;
	private static final Logger logger = LoggerFactory.getLogger(EventLifeCache.class);

	public static void initialize(ConfigEventLifeList lives) {

		config = lives;
		removedLives = new HashMap<String, ConfigEventLife>();

		ConfigEventLifeList allLives = EventConfigHolder.getInstance().getLives();

		int i = 0;
		ConfigEventLife life;
		// Map keys are life values, so lives that share a value collapse into one entry; after the
		// second loop only the values missing from the given list remain.
		while ( i < allLives.size() ) {
			life = (ConfigEventLife)allLives.getItem(i);
			removedLives.put(life.getValue(), life);
			i++;
		}
		i = 0;
		while ( i < config.size() ) {
			life = (ConfigEventLife)config.getItem(i);
			removedLives.remove(life.getValue());
			i++;
		}
	}

	public static boolean isEventAllowed(EvEvent event) {

		boolean result = true;

		try {

			// With no cached device, or with an unverified one, every event is allowed; any
			// exception is logged and also leaves the event allowed.
			if ( DeviceManager.getCachedDevice() != null  && !DeviceManager.isUnverified() ) {
				if ( !DeviceManager.isActive() ) {
					result = false;
				}
				else if ( getConfig().getLife(event.getLife(), true) == null ) {
					result = false;
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return result;
	}

	public static ConfigEventLifeList getConfig() {
		if ( config == null) {
			initialize(copyConfig());
		}
		return config;
	}

	private static ConfigEventLifeList copyConfig() {
		ConfigEventLifeList origConfig = EventConfigHolder.getInstance().getLives();
		ConfigEventLifeList newCopy = new ConfigEventLifeList();
		int i = 0;
		while ( i < origConfig.size() ) {
			ConfigEventLife life = (ConfigEventLife)origConfig.getItem(i);
		    try {
				// A life whose clone fails is logged and left out of the copy.
				newCopy.add((ConfigEventLife)life.clone());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			i++;
		}
		return newCopy;
	}

	public static void refreshConfig() {
		try {
			config = copyConfig();
			if (removedLives != null ) {
				List<Integer> removeLives = new ArrayList<Integer>();
				int i = 0;
				while ( i < config.size() ) {
					ConfigEventLife conf = (ConfigEventLife)config.getItem(i);
					if ( removedLives.get(conf.getValue()) != null ) {
						// Inserting at the front keeps positions in descending order, so each
						// removeAt leaves the lower positions valid: matches at 1 and 3 become [3,
						// 1], and removing 3 first does not shift 1.
						removeLives.add(0, i);
					}
					i++;
				}
				for (Integer position : removeLives ) {
					config.removeAt(position);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}


}
