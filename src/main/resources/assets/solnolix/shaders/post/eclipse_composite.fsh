#version 150

uniform sampler2D DiffuseSampler; // copy of the lit scene
uniform sampler2D BloomSampler;
uniform sampler2D StreakSampler;
uniform sampler2D GodRaySampler;
uniform sampler2D AoSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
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

// Every layer back over the scene, then the grade: contact shadows, bloom, streaks and rays,
// a vignette, moving grain, and the colour crushing and pulling apart as she comes near.
void main() {
    vec2 split = (texCoord - 0.5) * Intensity * 0.006;
    vec3 c = vec3(texture(DiffuseSampler, texCoord + split).r,
                  texture(DiffuseSampler, texCoord).g,
                  texture(DiffuseSampler, texCoord - split).b);

    bool sky = texture(DepthSampler, texCoord).r >= 1.0;
    c *= sky ? 1.0 : texture(AoSampler, texCoord).r;
    c += texture(BloomSampler, texCoord).rgb * 0.35;
    c += texture(StreakSampler, texCoord).rgb * 0.15;
    c += texture(GodRaySampler, texCoord).rgb * 0.5;

    // Crush: drain the colour and steepen the contrast with intensity.
    c = clamp(c, 0.0, 1.0);
    float lum = dot(c, vec3(0.2126, 0.7152, 0.0722));
    c = mix(c, vec3(lum), Intensity * 0.6);
    c = mix(c, c * c * (3.0 - 2.0 * c), Intensity * 0.5);

    // Vignette, deeper at night and when she is near.
    vec2 v = texCoord - 0.5;
    c *= clamp(1.0 - dot(v, v) * (0.8 + 0.6 * NightBlend + Intensity), 0.0, 1.0);

    // Grain, a new pattern every frame or so.
    float n = fract(sin(dot(floor(texCoord * OutSize) + floor(AnimTime * 24.0), vec2(12.9898, 78.233))) * 43758.5453);
    c += (n - 0.5) * (0.02 + 0.04 * Intensity);

    fragColor = vec4(c, 1.0);
}
