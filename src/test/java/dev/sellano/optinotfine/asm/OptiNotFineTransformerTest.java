/*
 * Tests that drive the transformer through two paths: transform reads a compiled game-shaped class
 * and patches it, then load defines the result in a fresh class loader so the patched copy can be
 * called by reflection. For warning filters, gameClass builds classes in ASM whose methods pass
 * constants to a static warn method, and warningsLeft runs them against a generated Config class
 * whose inherited warn records into the shared WARNINGS list. Tests that change the static
 * stopLogSpam setting restore it in a finally block so the other tests see the default.
 */
package dev.sellano.optinotfine.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import dev.sellano.optinotfine.config.OptiNotFineConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.launchwrapper.IClassTransformer;

import org.apache.logging.log4j.Logger;
import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
* Runs game-shaped classes through the transformer that the plugin names, as the game's launcher does, and checks
* what the patched classes do. The test class path holds OptiFine's class file, so OptiFine counts as installed.
*/
public class OptiNotFineTransformerTest {

	/**
	 * Filled by Recorder.warn and read by warningsLeft, which clears it first, so it holds only
	 * the warnings of the latest run.
	 */
	private static final List<String> WARNINGS = new ArrayList<>();

	@Test
	public void pluginNamesTheTransformerOnlyWithOptiFine() {
		Thread thread = Thread.currentThread();
		ClassLoader game = thread.getContextClassLoader();
		assertArrayEquals(new String[] { OptiNotFineTransformer.class.getName() }, new OptiNotFinePlugin().getASMTransformerClass());

		try {
			// A loader with no URLs and no parent cannot find OptiFine's class file, so the plugin
			// is expected to name no transformer.
			thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
			assertNull(new OptiNotFinePlugin().getASMTransformerClass());
		}
		finally {
			// Restores the game's loader, which later tests rely on to find OptiFine.
			thread.setContextClassLoader(game);
		}
	}

	@Test
	public void brandingNamesOptiNotFine() throws Exception {
		// The unpatched first entry reads "Optifine HD_U_G5"; the patch must rename it while
		// keeping the version, and must leave the second entry as it is.
		assertArrayEquals(new String[] { "OptiNotFine 1.0-Dev-1 on HD_U_G5", "Optifine %s!" }, branding());
	}

	@Test
	public void resourcePackGetsItsFileGetter() throws Exception {
		File file = new File("pack.zip");
		Class<?> pack = load(transform("net.minecraft.client.resources.AbstractResourcePack"));
		assertSame(file, pack.getMethod("getResourcePackFile").invoke(pack.getConstructor(File.class).newInstance(file)));
	}

	@Test
	public void nativeMemoryGetsTheNewPathsFirstOnly() throws Exception {
		// Loading the class runs its static initialiser, which calls makeLongSupplier once per
		// field in declaration order.
		List<?> received = (List<?>) load(transform("net.optifine.util.NativeMemory")).getField("RECEIVED").get(null);
		// The first call's paths must be replaced by the transformer's own array (the same
		// instance), while the second call keeps its single path.
		assertSame(OptiNotFineTransformer.BUFFER_ALLOCATED_PATHS, received.get(0));
		assertArrayEquals(new String[][] { { "sun.misc.VM", "maxDirectMemory" } }, (String[][]) received.get(1));
	}

	@Test(expected = IllegalStateException.class)
	public void nativeMemoryCallWithoutArrayFails() throws Exception {
		String name = "net.optifine.util.NativeMemory";
		// The generated static initialiser passes a String constant where makeLongSupplier's array
		// is expected, so the transform itself must throw.
		transformer().transform(name, name, gameClass(name, "net/optifine/util/NativeMemory", "makeLongSupplier", new String[] { "<clinit>", "()V", "not an array" }));
	}

	@Test
	public void shaderInfoLogsAtDebug() throws Exception {
		List<String> calls = new ArrayList<>();
		Class<?> smcLog = load(transform("net.optifine.shaders.SMCLog"));
		// The proxy records only the names of the Logger methods called, which shows the level
		// used; returning null suits these void methods.
		smcLog.getField("LOGGER").set(null, Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class }, (proxy, method, args) -> {
			calls.add(method.getName());
			return null;
		}));

		smcLog.getMethod("info", String.class).invoke(null, "a");
		smcLog.getMethod("info", String.class, Object[].class).invoke(null, "b", new Object[0]);
		smcLog.getMethod("warning", String.class).invoke(null, "c");
		assertEquals(Arrays.asList("debug", "debug", "warn"), calls);
	}

	@Test
	public void connectedParserDropsOnlyNotFoundWarnings() throws Exception {
		Object parser = load(transform("net.optifine.config.ConnectedParser")).newInstance();
		// Each parser method runs once with "x"; the expected list shows that "Block not found for
		// name" is dropped in parseBlockPart but kept in parseBlocks.
		for (String method : new String[] { "parseItems", "parseBlockPart", "parseBlocks" }) {
			parser.getClass().getMethod(method, String.class).invoke(parser, "x");
		}
		assertEquals(Arrays.asList("Invalid item: x", "Invalid block: x", "Block not found for name: x"), parser.getClass().getField("warnings").get(parser));
	}

	@Test
	public void aliasesDropOnlyInvalidMappingWarnings() throws Exception {
		for (String kind : new String[] { "Item", "Block", "Entity" }) {
			String invalid = "[Shaders] Invalid " + kind.toLowerCase() + " ID mapping: ";
			// Only the exact prefix constant must be dropped; "before" and "after" surround it,
			// and sorting puts "after" first.
			assertEquals(Arrays.asList("after", "before"), warningsLeft("net.optifine.shaders." + kind + "Aliases",
				new String[] { "load" + kind + "Aliases", "()V", "before", invalid, "after" }));
		}
	}

	@Test
	public void shaderOptionWarningsDroppedOnlyInTheirMethod() throws Exception {
		// getExpression(String) loses both "a" and "b", while its two-String overload and parse
		// keep theirs, so the filter is tied to name and descriptor together.
		assertEquals(Arrays.asList("overload", "parse"), warningsLeft("net.optifine.shaders.config.MacroExpressionResolver",
			new String[] { "getExpression", "(Ljava/lang/String;)Lnet/optifine/expr/IExpression;", "a", "b" },
			new String[] { "getExpression", "(Ljava/lang/String;Ljava/lang/String;)Lnet/optifine/expr/IExpression;", "overload" },
			new String[] { "parse", "()V", "parse" }));
		assertEquals(Arrays.asList("overload"), warningsLeft("net.optifine.shaders.config.ShaderPackParser",
			new String[] { "collectShaderOptions", "(Lnet/optifine/shaders/IShaderPack;Ljava/lang/String;Ljava/util/Map;)V", "a" },
			new String[] { "collectShaderOptions", "(Lnet/optifine/shaders/IShaderPack;Ljava/lang/String;)V", "overload" }));
	}

	@Test
	public void settingOffKeepsLogSpamButNotBranding() throws Exception {
		// The setting is a static field shared by every test, hence the finally block that
		// restores it.
		OptiNotFineConfig.stopLogSpam = false;
		try {
			IClassTransformer transformer = transformer();
			byte[] basicClass = bytes("net.optifine.shaders.SMCLog");
			for (String name : new String[] { "net.optifine.shaders.SMCLog", "net.optifine.config.ConnectedParser", "net.optifine.shaders.ItemAliases", "net.optifine.shaders.BlockAliases",
					"net.optifine.shaders.EntityAliases", "net.optifine.shaders.config.MacroExpressionResolver", "net.optifine.shaders.config.ShaderPackParser" }) {
				// The same SMCLog bytes go in under each name; with the setting off, each must
				// come back as the identical array.
				assertSame(basicClass, transformer.transform(name, name, basicClass));
			}
			// Branding is still patched with the setting off.
			assertEquals("OptiNotFine 1.0-Dev-1 on HD_U_G5", branding()[0]);
		}
		finally {
			OptiNotFineConfig.stopLogSpam = true;
		}
	}

	@Test
	public void otherClassesComeBackUntouched() throws Exception {
		IClassTransformer transformer = transformer();
		byte[] basicClass = bytes("net.optifine.shaders.IShaderPack");
		assertSame(basicClass, transformer.transform("net.optifine.shaders.IShaderPack", "net.optifine.shaders.IShaderPack", basicClass));
		// A null class for a patched name must come back as null rather than fail.
		assertNull(transformer.transform("net.optifine.util.NativeMemory", "net.optifine.util.NativeMemory", null));
	}

	/**
	* 
	* <p>The transformer as the game's launcher makes it: by the name that the plugin gives.</p>
	*/
	private static IClassTransformer transformer() throws Exception {
		// Creates a new instance on each call, so each test gets a fresh transformer.
		return (IClassTransformer) Class.forName(new OptiNotFinePlugin().getASMTransformerClass()[0]).newInstance();
	}

	private static byte[] bytes(String name) throws Exception {
		// Reads the compiled class file from the test class path, giving the unpatched bytes.
		return Files.readAllBytes(Paths.get(OptiNotFineTransformerTest.class.getResource("/" + name.replace('.', '/') + ".class").toURI()));
	}

	private static byte[] transform(String name) throws Exception {
		return transformer().transform(name, name, bytes(name));
	}

	private static String[] branding() throws Exception {
		Class<?> handler = load(transform("net.minecraftforge.fml.client.FMLClientHandler"));
		return (String[]) handler.getMethod("getAdditionalBrandingInformation").invoke(handler.newInstance());
	}

	/**
	* 
	* <p>Defines the classes in turn in a new class loader under the test's, and returns the last.</p>
	*/
	private static Class<?> load(byte[]... classes) {
		// defineClass does not ask the parent, so the patched copy is used even though the test's
		// loader also holds the unpatched class; the parent resolves Logger, Recorder and the
		// other types.
		return new ClassLoader(OptiNotFineTransformerTest.class.getClassLoader()) {

			Class<?> defineAll() {
				Class<?> last = null;
				for (byte[] bytes : classes) {
					// With a null name, the class name is taken from the bytes.
					last = defineClass(null, bytes, 0, bytes.length);
				}
				return last;
			}
		}.defineAll();
	}

	/**
	* 
	* <p>Patches a class built by {@link #gameClass} that warns through OptiFine's {@code Config}, runs all its methods
	* and returns the warnings that are left, sorted.</p>
	*/
	private static List<String> warningsLeft(String name, String[]... methods) throws Exception {
		// OptiFine's Config, here a class of the unnamed package whose static warn is inherited from Recorder.
		ClassWriter config = new ClassWriter(0);
		// Declares no methods, so a call to Config.warn resolves through the superclass to
		// Recorder.warn.
		config.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "Config", null, Type.getInternalName(Recorder.class), null);

		WARNINGS.clear();
		// Config is defined first in the same loader, so the patched class's calls to Config
		// resolve to it.
		for (Method method : load(config.toByteArray(), transformer().transform(name, name, gameClass(name, "Config", "warn", methods))).getDeclaredMethods()) {
			// Every generated method is static and only passes constants, so one null per
			// parameter is enough.
			method.invoke(null, new Object[method.getParameterCount()]);
		}
		// Sorted because getDeclaredMethods returns methods in no set order.
		Collections.sort(WARNINGS);
		return WARNINGS;
	}

	/**
	* 
	* <p>A game-shaped class built with ASM, since Java source in a package can't call OptiFine's {@code Config}: each
	* method, given as {name, descriptor, constants...}, passes its constants in turn to the static {@code owner.called(String)}.</p>
	*/
	private static byte[] gameClass(String name, String owner, String called, String[]... methods) {
		// COMPUTE_MAXS works out the stack and local sizes, which is why visitMaxs gets zeros.
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name.replace('.', '/'), null, "java/lang/Object", null);
		for (String[] method : methods) {
			MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, method[0], method[1], null, null);
			mv.visitCode();
			for (int i = 2; i < method.length; i++) {
				mv.visitLdcInsn(method[i]);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner, called, "(Ljava/lang/String;)V", false);
			}
			// Methods that return an object, such as the IExpression ones, return null.
			boolean returnsVoid = method[1].endsWith(")V");
			if (!returnsVoid) mv.visitInsn(Opcodes.ACONST_NULL);
			mv.visitInsn(returnsVoid ? Opcodes.RETURN : Opcodes.ARETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		return writer.toByteArray();
	}

	/**
	 * Public and static so that the generated Config in another class loader can extend it.
	 */
	public static class Recorder {

		public static void warn(String message) {
			WARNINGS.add(message);
		}
	}
}
