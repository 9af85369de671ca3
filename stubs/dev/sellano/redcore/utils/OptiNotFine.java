// Stand-in for the maker's library (not served): tells whether OptiFine is installed.
package dev.sellano.redcore.utils;

public final class OptiNotFine {

	/**
	* 
	* <p>True when the thread's context class loader (the game's) finds OptiFine's class file. It is looked up
	* as a resource, so the class is not loaded.</p>
	*/
	public static boolean isOptiFineInstalled() {
		return Thread.currentThread().getContextClassLoader().getResource("optifine/OptiFineClassTransformer.class") != null;
	}

	private OptiNotFine() { }
}
