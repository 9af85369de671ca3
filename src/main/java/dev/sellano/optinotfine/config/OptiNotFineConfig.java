package dev.sellano.optinotfine.config;

import com.cleanroommc.configanytime.ConfigAnytime;

import dev.sellano.optinotfine.ProjectConstants;

import net.minecraftforge.common.config.Config;

/**
* The settings of OptiNotFine, read from {@code config/optinotfine.cfg}.
*/
@Config(modid = ProjectConstants.ID)
public final class OptiNotFineConfig {

	// Stops OptiFine's log spam: shader info at debug, and no warnings for unknown items, blocks,
	// entities, ID mappings or shader options.
	public static boolean stopLogSpam = true;

	static {
		// Registered here, so the file is read when the transformer first asks, long before Forge loads configs.
		ConfigAnytime.register(OptiNotFineConfig.class);
	}
}
