// Stand-in for blaze3d's texture sampler.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter) {
}
