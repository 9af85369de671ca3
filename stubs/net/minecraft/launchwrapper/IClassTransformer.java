// Stand-in for launchwrapper's IClassTransformer (not served).
package net.minecraft.launchwrapper;

public interface IClassTransformer {

	/**
	* 
	* <p>Returns the bytes of the class to load in place of {@code basicClass}, which may be {@code null}.</p>
	*/
	byte[] transform(String name, String transformedName, byte[] basicClass);
}
