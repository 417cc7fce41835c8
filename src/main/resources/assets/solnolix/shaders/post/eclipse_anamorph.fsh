#version 150

uniform sampler2D DiffuseSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

in vec2 texCoord;

out vec4 fragColor;

// Directional streak: the bright pass smeared along the horizontal, with a cool tint.
void main() {
    vec2 texel = vec2(4.0 / InSize.x, 0.0);
    vec3 sum = vec3(0.0);
    float total = 0.0;
    for (int i = -12; i <= 12; i++) {
        float w = exp(-abs(float(i)) * 0.2);
        sum += texture(DiffuseSampler, texCoord + texel * float(i)).rgb * w;
        total += w;
    }
    fragColor = vec4(sum / total * vec3(0.75, 0.85, 1.1), 1.0);
}
