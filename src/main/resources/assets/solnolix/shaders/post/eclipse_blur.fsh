#version 150

uniform sampler2D DiffuseSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform BlurConfig {
    vec2 BlurDir; // (1, 0) horizontal, (0, 1) vertical
};

in vec2 texCoord;

out vec4 fragColor;

// One axis of a separable Gaussian (9 taps folded into 5 bilinear reads).
void main() {
    vec2 stepUv = BlurDir / InSize;
    vec3 sum = texture(DiffuseSampler, texCoord).rgb * 0.2270270;
    sum += (texture(DiffuseSampler, texCoord + stepUv * 1.3846154).rgb
          + texture(DiffuseSampler, texCoord - stepUv * 1.3846154).rgb) * 0.3162162;
    sum += (texture(DiffuseSampler, texCoord + stepUv * 3.2307692).rgb
          + texture(DiffuseSampler, texCoord - stepUv * 3.2307692).rgb) * 0.0702703;
    fragColor = vec4(sum, 1.0);
}
