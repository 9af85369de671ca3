// Stand-in for Forge's coremod plugin interface (not served): only the members this mod uses.
package net.minecraftforge.fml.relauncher;

public interface IFMLLoadingPlugin {

	/**
	* 
	* <p>The class names of the transformers to register, or {@code null} for none.</p>
	*/
	String[] getASMTransformerClass();

	@interface MCVersion {

		String value();
	}

	@interface TransformerExclusions {

		String[] value();
	}
}
