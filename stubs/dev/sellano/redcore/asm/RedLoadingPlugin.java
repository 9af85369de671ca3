// Stand-in for the maker's library (not served): the base class of coremod plugins.
package dev.sellano.redcore.asm;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

public abstract class RedLoadingPlugin implements IFMLLoadingPlugin {
}
