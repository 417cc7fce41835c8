#version 150

uniform sampler2D DiffuseSampler; // occluder mask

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

// God rays: the mask blurred along the line toward the sun, fading with distance.
void main() {
    vec2 delta = (texCoord - vec2(SunU, SunV)) / 32.0;
    vec2 uv = texCoord;
    float decay = 1.0;
    vec3 sum = vec3(0.0);
    for (int i = 0; i < 32; i++) {
        uv -= delta;
        sum += texture(DiffuseSampler, uv).rgb * decay;
        decay *= 0.95;
    }
    fragColor = vec4(sum / 32.0 * SunVis * (1.0 - NightBlend), 1.0);
}
