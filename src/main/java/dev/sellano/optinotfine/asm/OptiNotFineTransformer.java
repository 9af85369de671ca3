/*
 * Rewrites the bytecode of selected Forge, Minecraft and OptiFine classes as the launcher loads
 * them. transform picks the patch by the class's transformed name. Three classes are always
 * patched, the rest only while OptiNotFineConfig.stopLogSpam is set, and every other class is
 * returned unchanged. Most patches chain a ClassWriter under a visitor built by targetMethod,
 * methodCallReplacer or triggerThenStripWarn, so only the chosen methods or calls change. The
 * NativeMemory patch instead edits a ClassNode tree and points its static initializer at the
 * BUFFER_ALLOCATED_PATHS field of this class.
 */
package dev.sellano.optinotfine.asm;

import dev.sellano.optinotfine.ProjectConstants;
import dev.sellano.optinotfine.config.OptiNotFineConfig;

import java.lang.reflect.Field;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraftforge.fml.relauncher.FMLLaunchHandler;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public final class OptiNotFineTransformer implements IClassTransformer {

	/**
	 * Name of the AbstractResourcePack field read by the added getter. Which of the two names
	 * applies depends on the launch environment reported by FMLLaunchHandler, so it is fixed once
	 * when this class loads.
	 */
	private static final String RESOURCE_PACK_FILE_FIELD_NAME = FMLLaunchHandler.isDeobfuscatedEnvironment() ? "resourcePackFile" : "field_110597_b";
	// Candidate class and method paths used to read the direct buffer memory usage.
	public static final String[][] BUFFER_ALLOCATED_PATHS = {
		{ "jdk.internal.access.SharedSecrets", "getJavaNioAccess", "getDirectBufferPool", "getMemoryUsed" },
		{ "jdk.internal.misc.SharedSecrets", "getJavaNioAccess", "getDirectBufferPool", "getMemoryUsed" },
		{ "sun.misc.SharedSecrets", "getJavaNioAccess", "getDirectBufferPool", "getMemoryUsed" }
	};

	/**
	 * Returns null for null input, otherwise the patched or untouched bytes. The config flag is
	 * read on each call, after the unconditional cases, so a change to it only affects classes
	 * loaded afterwards.
	 */
	@Override
	public byte[] transform(String name, String transformedName, byte[] basicClass) {
		if (basicClass == null) return null;

		// Always fix-up these.
		switch (transformedName) {
			case "net.minecraftforge.fml.client.FMLClientHandler":
				return transformFMLClientHandler(basicClass);

			case "net.minecraft.client.resources.AbstractResourcePack":
				return transformAbstractResourcePack(basicClass);

			case "net.optifine.util.NativeMemory":
				return transformNativeMemory(basicClass);
		}

		// Conditional, only when stopping log spam is enabled.
		if (!OptiNotFineConfig.stopLogSpam) return basicClass;

		switch (transformedName) {
			case "net.optifine.shaders.SMCLog":
				return transformSMCLog(basicClass);

			case "net.optifine.config.ConnectedParser":
				return transformConnectedParser(basicClass);

			case "net.optifine.shaders.ItemAliases":
				return transformAliases(basicClass, "loadItemAliases", "item");

			case "net.optifine.shaders.BlockAliases":
				return transformAliases(basicClass, "loadBlockAliases", "block");

			case "net.optifine.shaders.EntityAliases":
				return transformAliases(basicClass, "loadEntityAliases", "entity");

			case "net.optifine.shaders.config.MacroExpressionResolver":
				return stripConfigWarn(basicClass, "getExpression", "(Ljava/lang/String;)Lnet/optifine/expr/IExpression;");

			case "net.optifine.shaders.config.ShaderPackParser":
				return stripConfigWarn(basicClass, "collectShaderOptions", "(Lnet/optifine/shaders/IShaderPack;Ljava/lang/String;Ljava/util/Map;)V");
		}

		return basicClass;
	}

	// Modifies the OptiFine version string in the Forge branding.
	private static byte[] transformFMLClientHandler(byte[] basicClass) {
		// Wraps only methods named getAdditionalBrandingInformation, so every other method passes
		// through unchanged.
		return transform(basicClass, cw -> targetMethod(cw, "getAdditionalBrandingInformation", mv -> new MethodVisitor(Opcodes.ASM5, mv) {

			@Override
			public void visitLdcInsn(Object value) {
				// Only the exact constant "Optifine %s" is swapped. With the current constants it
				// becomes "OptiNotFine 1.0-Dev-1 on %s", which keeps the %s placeholder. Other
				// constants are pushed as they were.
				super.visitLdcInsn(value.equals("Optifine %s") ? ProjectConstants.NAME + " " + ProjectConstants.VERSION + "-Dev-1 on %s" : value);
			}
		}));
	}

	/**
	 * Adds a {@code getResourcePackFile} method to {@code AbstractResourcePack}.
	 */
	private static byte[] transformAbstractResourcePack(byte[] basicClass) {
		return transform(basicClass, cw -> new ClassVisitor(Opcodes.ASM5, cw) {

			@Override
			public void visitEnd() {
				MethodVisitor mv = visitMethod(Opcodes.ACC_PUBLIC, "getResourcePackFile", "()Ljava/io/File;", null, null);
				mv.visitCode();
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitFieldInsn(Opcodes.GETFIELD, "net/minecraft/client/resources/AbstractResourcePack", RESOURCE_PACK_FILE_FIELD_NAME, "Ljava/io/File;");
				mv.visitInsn(Opcodes.ARETURN);
				// Sizes are given by hand because transform builds its writer with no compute
				// flags. That means one stack slot for the returned File and one local for this.
				mv.visitMaxs(1, 1);
				mv.visitEnd();

				super.visitEnd();
			}
		});
	}

	/**
	* Replaces the path array passed to {@code NativeMemory.makeLongSupplier} in the static initializer of
	* {@code NativeMemory} with {@link #BUFFER_ALLOCATED_PATHS}.
	*/
	private static byte[] transformNativeMemory(byte[] basicClass) {
		// This uses the tree API because the array argument has to be found by walking backwards
		// from the call.
		ClassNode classNode = new ClassNode();
		new ClassReader(basicClass).accept(classNode, 0);

		// Found by reflection, giving "BUFFER_ALLOCATED_PATHS", so the GETSTATIC emitted later
		// names the field that holds this array.
		String arrayFieldName = findFieldName(BUFFER_ALLOCATED_PATHS);

		for (MethodNode methodNode : classNode.methods) {
			if (!methodNode.name.equals("<clinit>")) continue;

			// Find the first makeLongSupplier call.
			for (AbstractInsnNode current = methodNode.instructions.getFirst(); current != null; current = current.getNext()) {
				if (!isTargetCall(current)) continue;

				replaceArrayArgument(methodNode.instructions, current, arrayFieldName);
				// Only the first makeLongSupplier call is rewritten; any later ones keep their own
				// arrays.
				break;
			}

			// Stops after the static initializer whether or not a call was found. If none was
			// found, the class is written back as read.
			break;
		}

		// COMPUTE_MAXS makes the writer recompute the stack size of the edited initializer instead
		// of copying the old value.
		ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		classNode.accept(classWriter);
		return classWriter.toByteArray();
	}

	/**
	* 
	* <p>Finds the name of the public field of this class holding the given value.</p>
	*/
	private static String findFieldName(Object fieldValue) {
		// Compares by reference, so the argument must be the very array the field holds, not an
		// equal copy. getFields lists only public fields, so the target field has to stay public.
		try {
			for (Field field : OptiNotFineTransformer.class.getFields()) {
				if (field.get(null) == fieldValue) {
					return field.getName();
				}
			}
		}
		catch (IllegalAccessException exc) {
			throw new RuntimeException(exc);
		}

		throw new IllegalStateException("Field not found for the given value, something is very wrong");
	}

	/**
	* 
	* <p>We check if the given instruction is calling {@code NativeMemory.makeLongSupplier}.</p>
	*/
	private static boolean isTargetCall(AbstractInsnNode instructionNode) {
		// Matches on opcode, owner and name only, so any overload of makeLongSupplier counts.
		if (!(instructionNode instanceof MethodInsnNode)) return false;

		MethodInsnNode methodInstruction = (MethodInsnNode) instructionNode;
		return methodInstruction.getOpcode() == Opcodes.INVOKESTATIC
		    && methodInstruction.owner.equals("net/optifine/util/NativeMemory")
			&& methodInstruction.name.equals("makeLongSupplier");
	}

	/**
	* Replaces the array argument in the method call.
	*
	* <ul>
	*  <li>Replaces the array construction by a read of the given static field of this class.</li>
	*  <li>If the array isn't found, it throws an {@code IllegalStateException}</li>
	* </ul>
	*/
	private static void replaceArrayArgument(InsnList instructions, AbstractInsnNode methodCall, String fieldName) {
		// Walks backwards from the call to the nearest ANEWARRAY whose element type is String[],
		// which is the outer String[][]. The inner String[] arrays use element type
		// java/lang/String and are skipped. Reaching the start of the list throws.
		for (AbstractInsnNode current = methodCall.getPrevious(); ; current = current.getPrevious()) {
			if (current == null) throw new IllegalStateException("Could not find array argument for method call");
	
			if (!(current instanceof TypeInsnNode)) continue;
	
			TypeInsnNode typeInstruction = (TypeInsnNode) current;
			if (typeInstruction.getOpcode() == Opcodes.ANEWARRAY && typeInstruction.desc.equals("[Ljava/lang/String;")) {
				// Removal starts at the instruction before ANEWARRAY, which pushes the array
				// length, and runs up to the call, so every element store is removed too. Anything
				// else pushed in between would also be removed, so the array must be the last
				// argument built.
				removeInstructionsBetween(instructions, current.getPrevious(), methodCall);
				// The field read leaves one String[][] on the stack where the built array used to
				// be.
				instructions.insertBefore(methodCall, new FieldInsnNode(Opcodes.GETSTATIC, Type.getInternalName(OptiNotFineTransformer.class), fieldName, "[[Ljava/lang/String;"));
				return;
			}
		}
	}

	// removes between 'start' (inclusive) and 'end' (exclusive)
	private static void removeInstructionsBetween(InsnList instructions, AbstractInsnNode start, AbstractInsnNode end) {
		// A null start removes nothing.
		if (start == null) return;
		for (AbstractInsnNode current = start; current != end;) {
			// The next node is taken before removal, because remove unlinks the current node from
			// the list.
			AbstractInsnNode next = current.getNext();
			instructions.remove(current);
			current = next;
		}
	}

	/**
	 * Re-routes the central log spam method to log at debug.
	 */
	private static byte[] transformSMCLog(byte[] basicClass) {
		// Each Logger.info interface call inside methods named info becomes Logger.debug with the
		// same descriptor, so the arguments and the stack stay as they were.
		return transform(basicClass, cw -> targetMethod(cw, "info",
			mv -> methodCallReplacer(mv, Opcodes.INVOKEINTERFACE, "org/apache/logging/log4j/Logger", "info",
				(mv2, desc, iface) -> mv2.visitMethodInsn(Opcodes.INVOKEINTERFACE, "org/apache/logging/log4j/Logger", "debug", desc, iface))));
	}

	/**
	 * Strips warnings when trying to parse unknown items or blocks in ConnectedTextures rules.
	 */
	private static byte[] transformConnectedParser(byte[] basicClass) {
		return transform(basicClass, cw -> new ClassVisitor(Opcodes.ASM5, cw) {

			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

				String toFind;
				if (name.equals("parseItems")) {
					toFind = "Item not found: ";
				} else if (name.equals("parseBlockPart")) {
					toFind = "Block not found for name: ";
				} else return mv;

				// A popCount of 2 assumes the dropped ConnectedParser.warn instance call takes the
				// receiver plus one argument.
				return triggerThenStripWarn(mv, toFind, Opcodes.INVOKEVIRTUAL, "net/optifine/config/ConnectedParser", 2);
			}
		});
	}

	/**
	 * Returns a method visitor that removes warnings when it finds what msg prefix it's for.
	 * Reset once the warning is stripped to avoid unintentionally nuking subsequent warnings.
	 */
	private static MethodVisitor triggerThenStripWarn(MethodVisitor parent, final String triggerString, final int targetOpcode, final String warnOwner, final int popCount) {
		// A new visitor, and so a fresh flag, is made for each method, so a trigger in one method
		// never strips a warn in another.
		return new MethodVisitor(Opcodes.ASM5, parent) {
			private boolean stripNextWarn = false;

			@Override
			public void visitLdcInsn(Object value) {
				// Only a constant equal to the whole trigger string arms the flag, and the
				// constant is still emitted.
				if (triggerString.equals(value)) {
					stripNextWarn = true; // found a warning which we need to strip

				}

				super.visitLdcInsn(value);
			}

			@Override
			public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
				// Once the flag is armed, the next matching warn call is dropped, its operands are
				// popped and the flag resets. Several triggers before a single warn still strip
				// only that one warn.
				if (stripNextWarn && opcode == targetOpcode && owner.equals(warnOwner) && name.equals("warn")) {
					stripNextWarn = false;

					for (int i = 0; i < popCount; ++i) {
						super.visitInsn(Opcodes.POP);
					}
				} else {
					super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
				}
			}
		};
	}

	private static byte[] transformAliases(byte[] basicClass, String methodName, String aliasKind) {
		// For example, "item" gives "[Shaders] Invalid item ID mapping: ". A popCount of 1 assumes
		// the static Config.warn takes one argument.
		String trigger = "[Shaders] Invalid " + aliasKind + " ID mapping: ";
		return transform(basicClass, cw -> targetMethod(cw, methodName,
				mv -> triggerThenStripWarn(mv, trigger, Opcodes.INVOKESTATIC, "Config", 1)));
	}

	private static byte[] stripConfigWarn(byte[] basicClass, String methodName, String methodDescriptor) {
		// Matches name and descriptor, so only that overload is touched. Each static Config.warn
		// call in it becomes one POP, which assumes a single argument and no return value.
		return transform(basicClass, cw -> targetMethod(cw, (name, desc) -> name.equals(methodName) && desc.equals(methodDescriptor),
			mv -> methodCallReplacer(mv, Opcodes.INVOKESTATIC, "Config", "warn", (mv2, desc, iface) -> mv2.visitInsn(Opcodes.POP))));
	}

	private static byte[] transform(byte[] basicClass, Function<ClassWriter, ClassVisitor> visitor) {
		ClassReader reader = new ClassReader(basicClass);
		// Passing the reader lets the writer reuse its constant pool. Flags 0 mean nothing is
		// recomputed, so every visitor used here must keep the stack depth unchanged, as the debug
		// and POP replacements do.
		ClassWriter writer = new ClassWriter(reader, 0);
		reader.accept(visitor.apply(writer), 0);
		return writer.toByteArray();
	}

	// Delegate
	private static ClassVisitor targetMethod(ClassWriter cw, String methodName, MethodVisitorFactory mvFactory) {
		// Matches by name alone, so every overload with that name is wrapped.
		return targetMethod(cw, (curName, curDesc) -> curName.equals(methodName), mvFactory);
	}
	
	private static ClassVisitor targetMethod(ClassWriter cw, BiPredicate<String, String> methodPredicate, MethodVisitorFactory mvFactory) {
		return new ClassVisitor(Opcodes.ASM5, cw) {

			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				MethodVisitor parent = super.visitMethod(access, name, descriptor, signature, exceptions);
				// Methods that don't match get the writer's own visitor and are copied as read.
				return methodPredicate.test(name, descriptor) ? mvFactory.create(parent) : parent;
			}
		};
	}

	private static MethodVisitor methodCallReplacer(MethodVisitor parent, final int targetOpcode, final String targetOwner, final String targetName, MethodCallReplacement replacement) {
		return new MethodVisitor(Opcodes.ASM5, parent) {

			@Override
			public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
				if (opcode != targetOpcode || !owner.equals(targetOwner) || !name.equals(targetName)) {
					super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
					return;
				}

				// The replacement receives this visitor rather than the parent, so whatever it
				// emits is filtered again. It must not emit another matching call, or the
				// filtering would recurse.
				replacement.apply(this, descriptor, isInterface);
			}
		};
	}

	/**
	 * Builds the visitor that wraps a matched method's original visitor.
	 */
	@FunctionalInterface
	interface MethodVisitorFactory {

		MethodVisitor create(MethodVisitor parent);
	}

	/**
	 * Emits the code that takes the place of one matched call. It is given the visitor to write to
	 * and the call's descriptor and interface flag, so it can emit an equivalent call.
	 */
	@FunctionalInterface
	interface MethodCallReplacement {

		void apply(MethodVisitor mv, String desc, boolean iface);
	}
}
