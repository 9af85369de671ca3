// Shaped like OptiFine's class of that name, for the tests: the logger is handed in.
package net.optifine.shaders;

import org.apache.logging.log4j.Logger;

public class SMCLog {

	public static Logger LOGGER;

	public static void info(String message) {
		LOGGER.info(message);
	}

	public static void info(String format, Object... args) {
		LOGGER.info(String.format(format, args));
	}

	public static void warning(String message) {
		LOGGER.warn(message);
	}
}
