package dev.sellano.optinotfine;

import net.minecraftforge.fml.common.Mod;

/**
* The entry point for the OptiNotFine mod.
* 
* <p>With annotations, we register our mod with Forge's loading system, 
* specifying various properties such as mod ID, name, version, and dependencies.</p>
*/
@Mod(
		clientSideOnly = true,
		modid = ProjectConstants.ID,
		name = ProjectConstants.NAME,
		version = ProjectConstants.VERSION,
		dependencies = "required-after:configanytime@[" + ProjectConstants.CONFIG_ANYTIME_VERSION + ",);" +
                       "required-after:redcore@[" + ProjectConstants.RED_CORE_VERSION + ",);",
		updateJSON = "https://forge.curseupdate.com/1409147/optinotfine"
)
public final class OptiNotFine {
}
