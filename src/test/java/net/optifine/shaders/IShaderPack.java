// Shaped like OptiFine's type of that name, for the tests.
package net.optifine.shaders;

public interface IShaderPack {
}
