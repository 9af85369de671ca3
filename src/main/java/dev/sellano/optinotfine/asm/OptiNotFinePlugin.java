package dev.sellano.optinotfine.asm;

import dev.sellano.redcore.asm.RedLoadingPlugin;
import dev.sellano.redcore.utils.OptiNotFine;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

/**
* The plugin class for OptiNotFine, registering the transformer for the OptiFine classes when OptiFine is installed.
*/
@IFMLLoadingPlugin.MCVersion("1.12.2")
@IFMLLoadingPlugin.TransformerExclusions("dev.sellano.optinotfine")
public final class OptiNotFinePlugin extends RedLoadingPlugin {

	@Override
	public String[] getASMTransformerClass() {
		// Without OptiFine, no transformer is registered at all, so none of the class patches
		// below are applied.
		return !OptiNotFine.isOptiFineInstalled() ? null : new String[] { OptiNotFineTransformer.class.getName() };
	}
}
