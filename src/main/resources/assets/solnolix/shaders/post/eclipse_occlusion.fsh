#version 150

uniform sampler2D DiffuseSampler;
uniform sampler2D DepthSampler;

in vec2 texCoord;

out vec4 fragColor;

// The sun occluder mask: open sky keeps its colour, everything in front of it is black.
void main() {
    float sky = step(0.99999, texture(DepthSampler, texCoord).r);
    fragColor = vec4(texture(DiffuseSampler, texCoord).rgb * sky, 1.0);
}
