// Shaped like the game's class of that name (obfuscated field names), for the tests.
package net.minecraft.client.resources;

import java.io.File;

public class AbstractResourcePack {

	protected final File field_110597_b;

	public AbstractResourcePack(File resourcePackFileIn) {
		field_110597_b = resourcePackFileIn;
	}
}
