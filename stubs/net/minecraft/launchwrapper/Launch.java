// Stand-in for the game's launcher (launchwrapper and FML's coremod loading, not served): it does their part
// for one coremod and no more. It makes a class loader over the game's classes the thread's context class loader,
// creates the plugin named by FMLCorePlugin in the mod jar's manifest, creates the transformers that the plugin
// names, passes every .class of the game's classes through them and writes the results under the output folder.
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

public final class Launch {

	/**
	* 
	* <p>Arguments: the mod jar, the game's classes (a jar or a folder) and the output folder. Prints the name of
	* each class whose bytes changed.</p>
	*/
	public static void main(String[] args) throws Exception {
		File modJar = new File(args[0]);
		Path game = new File(args[1]).toPath();
		Path output = new File(args[2]).toPath();

		ClassLoader loader = new URLClassLoader(new URL[] { game.toUri().toURL(), modJar.toURI().toURL() }, Launch.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);

		String pluginName;
		try (JarFile jar = new JarFile(modJar)) {
			pluginName = jar.getManifest().getMainAttributes().getValue("FMLCorePlugin");
		}
		IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) Class.forName(pluginName, true, loader).newInstance();

		List<IClassTransformer> transformers = new ArrayList<>();
		String[] transformerNames = plugin.getASMTransformerClass();
		for (String name : transformerNames == null ? new String[0] : transformerNames) {
			transformers.add((IClassTransformer) Class.forName(name, true, loader).newInstance());
		}

		Path root = Files.isDirectory(game) ? game : FileSystems.newFileSystem(game, (ClassLoader) null).getPath("/");
		try (Stream<Path> files = Files.walk(root)) {
			for (Iterator<Path> it = files.filter(file -> file.toString().endsWith(".class")).iterator(); it.hasNext();) {
				Path file = it.next();
				String path = root.relativize(file).toString();
				String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');

				byte[] basicClass = Files.readAllBytes(file);
				byte[] result = basicClass;
				for (IClassTransformer transformer : transformers) {
					result = transformer.transform(name, name, result);
				}

				Path target = output.resolve(path);
				Files.createDirectories(target.getParent());
				Files.write(target, result);
				if (!Arrays.equals(basicClass, result)) System.out.println(name);
			}
		}
	}

	private Launch() { }
}
