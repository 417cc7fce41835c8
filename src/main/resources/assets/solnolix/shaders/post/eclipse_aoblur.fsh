#version 150

uniform sampler2D DiffuseSampler; // ambient occlusion
uniform sampler2D DepthSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform BlurConfig {
    vec2 BlurDir; // (1, 0) horizontal, (0, 1) vertical
};

// Filled every frame by EclipsePostFx.writeEclipseConfig, in this order (std140, 64 bytes).
layout(std140) uniform EclipseConfig {
    vec4 SunDir;       // sun direction, view space
    float SunU;        // sun position on screen
    float SunV;
    float SunVis;      // 0 hidden .. 1 in view above the horizon
    float Intensity;   // horror intensity, 0 calm .. 1
    float AnimTime;    // seconds
    float NightBlend;  // 0 day .. 1 night
    float Near;
    float Far;
    float TanHalfFov;
    float Aspect;
    float AoRadius;    // blocks
    float AoStrength;
};

in vec2 texCoord;

out vec4 fragColor;

float linearDepth(float d) {
    float z = d * 2.0 - 1.0;
    return 2.0 * Near * Far / (Far + Near - z * (Far - Near));
}

// One axis of a blur that does not bleed across depth edges.
void main() {
    float z0 = linearDepth(texture(DepthSampler, texCoord).r);
    vec2 stepUv = BlurDir / InSize;
    float sum = 0.0;
    float total = 0.0;
    for (int i = -4; i <= 4; i++) {
        vec2 uv = texCoord + stepUv * float(i);
        float z = linearDepth(texture(DepthSampler, uv).r);
        float w = exp(-float(i * i) / 8.0) * max(0.0, 1.0 - abs(z - z0) / (0.05 * z0 + 0.1));
        sum += texture(DiffuseSampler, uv).r * w;
        total += w;
    }
    fragColor = vec4(vec3(total > 0.0 ? sum / total : 1.0), 1.0);
}
