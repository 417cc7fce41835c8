// Stand-in for blaze3d's uniform kinds.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
