package dev.sellano.optinotfine;

import dev.sellano.redcore.logging.RedLogger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProjectConstants {

	/**
	* 
	* <p>The mod ID is a unique identifier for the mod. 
	* It is used in various places such as mod dependencies and resource locations.</p>
	*/
	public static final String ID = "optinotfine";
	public static final String NAME = "OptiNotFine";
	public static final String VERSION = "1.0";
	public static final String RED_CORE_VERSION = "0.7";
	public static final String CONFIG_ANYTIME_VERSION = "3.0";
	public static final Logger LOGGER = LogManager.getLogger(NAME);
	public static final RedLogger RED_LOGGER = new RedLogger(NAME, "https://tracker.example/optinotfine/issues/new", LOGGER);

	/**
	* 
	* <p>This class only contains constants for the project.</p>
	*/
	private ProjectConstants() { }
}
