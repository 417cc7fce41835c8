#version 150

uniform sampler2D DiffuseSampler;

layout(std140) uniform BrightConfig {
    float Threshold;
    float Knee;
};

in vec2 texCoord;

out vec4 fragColor;

// Bright pass: keeps what rises above the threshold, eased in over a soft knee.
void main() {
    vec3 c = texture(DiffuseSampler, texCoord).rgb;
    float lum = dot(c, vec3(0.2126, 0.7152, 0.0722));
    fragColor = vec4(c * smoothstep(Threshold - Knee, Threshold + Knee, lum), 1.0);
}
