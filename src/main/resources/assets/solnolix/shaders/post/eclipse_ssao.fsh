#version 150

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

float linearDepth(float d) {
    float z = d * 2.0 - 1.0;
    return 2.0 * Near * Far / (Far + Near - z * (Far - Near));
}

vec3 viewPos(vec2 uv) {
    float z = linearDepth(texture(DepthSampler, uv).r);
    vec2 ndc = uv * 2.0 - 1.0;
    return vec3(ndc.x * Aspect * TanHalfFov * z, ndc.y * TanHalfFov * z, -z);
}

// Screen-space ambient occlusion from depth alone: white is open, darker is tucked into a corner.
void main() {
    vec3 p = viewPos(texCoord);
    vec3 n = normalize(cross(dFdx(p), dFdy(p)));
    if (texture(DepthSampler, texCoord).r >= 1.0) {
        fragColor = vec4(1.0);
        return;
    }
    // AoRadius blocks at this depth, in screen UV.
    vec2 radius = vec2(1.0 / Aspect, 1.0) * AoRadius / (2.0 * TanHalfFov * -p.z);
    radius = max(radius, 1.5 / InSize);
    float occ = 0.0;
    for (int i = 0; i < 8; i++) {
        float a = float(i) * 0.7853982 + 0.4;
        float r = 0.5 + 0.5 * fract(float(i) * 0.618034);
        vec3 q = viewPos(texCoord + vec2(cos(a), sin(a)) * radius * r) - p;
        float dist = length(q);
        occ += max(dot(n, q / max(dist, 1e-4)) - 0.1, 0.0) * (1.0 - smoothstep(AoRadius, AoRadius * 4.0, dist));
    }
    fragColor = vec4(vec3(1.0 - clamp(occ / 8.0 * 2.0, 0.0, 1.0) * AoStrength), 1.0);
}
