// Stand-in for ConfigAnytime (not served): reads a Forge-style config file for a @Config class at any time.
package com.cleanroommc.configanytime;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import net.minecraftforge.common.config.Config;

public final class ConfigAnytime {

	/**
	* 
	* <p>Reads {@code config/<modid>.cfg} under the working folder and sets each boolean field of the class
	* named by a {@code B:name=value} line. Without the file, the defaults stay.</p>
	*/
	public static void register(Class<?> configClass) {
		File file = new File("config", configClass.getAnnotation(Config.class).modid() + ".cfg");
		if (!file.isFile()) return;

		try {
			for (String line : Files.readAllLines(file.toPath())) {
				String[] entry = line.trim().split("=", 2);
				if (entry.length < 2 || !entry[0].startsWith("B:")) continue;

				String name = entry[0].substring(2);
				for (Field field : configClass.getFields()) {
					if (field.getName().equals(name)) {
						field.setBoolean(null, Boolean.parseBoolean(entry[1].trim()));
					}
				}
			}
		}
		catch (IOException | IllegalAccessException exc) {
			throw new RuntimeException(exc);
		}
	}

	private ConfigAnytime() { }
}
