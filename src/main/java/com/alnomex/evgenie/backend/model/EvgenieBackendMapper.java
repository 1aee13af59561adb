/*
 * Empty class with no fields or methods, so its instances carry no state.
 */
package com.alnomex.evgenie.backend.model;

public class EvgenieBackendMapper {
}
