/*
 * Shared logger for package classes that keep no logger of their own.
 */
package com.alnomex.evgenie.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoggerHolder {
    final static Logger logger = LoggerFactory.getLogger(LoggerHolder.class);
}
