// Shaped like OptiFine's class of that name, for the tests: makeLongSupplier keeps the arrays it receives.
package net.optifine.util;

import java.util.ArrayList;
import java.util.List;

public class NativeMemory {

	public static final List<String[][]> RECEIVED = new ArrayList<>();
	private static Object bufferAllocatedSupplier = makeLongSupplier(new String[][] { { "sun.misc.SharedSecrets", "getJavaNioAccess", "getDirectBufferPool", "getMemoryUsed" }, { "jdk.internal.misc.SharedSecrets", "getJavaNioAccess", "getDirectBufferPool", "getMemoryUsed" } });
	private static Object bufferMaximumSupplier = makeLongSupplier(new String[][] { { "sun.misc.VM", "maxDirectMemory" } });

	private static Object makeLongSupplier(String[][] paths) {
		RECEIVED.add(paths);
		return null;
	}
}
