// Stand-in for Forge's FMLLaunchHandler (not served): only isDeobfuscatedEnvironment().
package net.minecraftforge.fml.relauncher;

public final class FMLLaunchHandler {

	/**
	* 
	* <p>True when the game runs with deobfuscated (development) names: the system property {@code fml.deobfuscatedEnvironment} is {@code true}.</p>
	*/
	public static boolean isDeobfuscatedEnvironment() {
		return Boolean.getBoolean("fml.deobfuscatedEnvironment");
	}

	private FMLLaunchHandler() { }
}
