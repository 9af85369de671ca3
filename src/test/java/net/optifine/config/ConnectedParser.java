// Shaped like OptiFine's class of that name, for the tests: warnings are kept.
package net.optifine.config;

import java.util.ArrayList;
import java.util.List;

public class ConnectedParser {

	public final List<String> warnings = new ArrayList<>();

	public void parseItems(String name) {
		warn("Item not found: " + name);
		warn("Invalid item: " + name);
	}

	public void parseBlockPart(String name) {
		warn("Block not found for name: " + name);
		warn("Invalid block: " + name);
	}

	public void parseBlocks(String name) {
		warn("Block not found for name: " + name);
	}

	public void warn(String message) {
		warnings.add(message);
	}
}
