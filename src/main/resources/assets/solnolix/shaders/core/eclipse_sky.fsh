#version 150

uniform sampler2D Sampler0; // moon phase sheet, 4 columns by 2 rows

layout(std140) uniform Fog {
    vec4 FogColor;
};

// Filled by EclipseSkyEffects, in this order.
layout(std140) uniform EclipseSkyParams {
    vec4 Celestial; // xy sun direction (x, y; z is 0), w game time fraction of the day
    vec4 Weather;   // x star brightness, y rain, z thunder
    vec4 MoonUv;    // xy top-left of this phase's cell in the sheet
};

in vec3 skyDir;
in vec4 tint;

out vec4 fragColor;

float hash(vec3 p) {
    return fract(sin(dot(p, vec3(127.1, 311.7, 74.7))) * 43758.5453);
}

void main() {
    vec3 d = normalize(skyDir);
    vec3 sun = normalize(vec3(Celestial.xy, 0.0));
    float day = clamp(sun.y * 4.0 + 0.5, 0.0, 1.0);

    // Horizon band to zenith, darkening with the sun.
    float up = clamp(d.y, 0.0, 1.0);
    vec3 zenith = mix(vec3(0.01, 0.01, 0.03), vec3(0.25, 0.42, 0.75), day);
    vec3 horizon = mix(vec3(0.04, 0.04, 0.07), vec3(0.70, 0.78, 0.88), day);
    vec3 col = mix(horizon, zenith, sqrt(up));
    // Warm band where the sun sits low.
    float low = 1.0 - abs(sun.y);
    col += vec3(0.6, 0.25, 0.1) * pow(max(dot(d, sun), 0.0), 8.0) * low * low * 0.6;

    // Stars, fading in through dusk.
    vec3 cell = floor(d * 300.0);
    float star = step(0.9985, hash(cell)) * Weather.x * (1.0 - Weather.y);
    col += vec3(star);

    // The sun: a small disc with a soft glow.
    float s = dot(d, sun);
    col += vec3(1.0, 0.95, 0.85) * (smoothstep(0.9994, 0.9997, s) + pow(max(s, 0.0), 400.0) * 0.5);

    // The moon opposite the sun, its phase cell sampled from the sheet.
    vec3 moon = -sun;
    vec3 side = vec3(0.0, 0.0, 1.0);
    vec3 rise = normalize(cross(moon, side));
    vec2 local = vec2(dot(d, side), dot(d, rise)) / 0.035 * 0.5 + 0.5;
    if (dot(d, moon) > 0.0 && all(greaterThanEqual(local, vec2(0.0))) && all(lessThanEqual(local, vec2(1.0)))) {
        vec4 m = texture(Sampler0, MoonUv.xy + local * vec2(0.25, 0.5));
        col = mix(col, m.rgb, m.a * (1.0 - day * 0.7));
    }

    // Rain greys the sky; thunder flickers it.
    float grey = dot(col, vec3(0.299, 0.587, 0.114));
    col = mix(col, vec3(grey) * 0.6, Weather.y * 0.8);
    col += vec3(0.15, 0.15, 0.2) * Weather.z * step(0.97, fract(sin(Celestial.w * 24000.0) * 43758.5453));

    // Below the horizon the sky sinks into the fog colour.
    col = mix(FogColor.rgb, col, smoothstep(-0.05, 0.15, d.y));

    fragColor = vec4(col, 1.0) * tint;
}
