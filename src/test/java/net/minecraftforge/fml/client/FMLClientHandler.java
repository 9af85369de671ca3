// Shaped like Forge's class of that name, for the tests.
package net.minecraftforge.fml.client;

public class FMLClientHandler {

	public String[] getAdditionalBrandingInformation() {
		return new String[] { String.format("Optifine %s", "HD_U_G5"), "Optifine %s!" };
	}
}
