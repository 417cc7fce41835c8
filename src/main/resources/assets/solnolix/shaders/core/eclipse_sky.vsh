#version 150

// Prefixes of vanilla's blocks: only the leading members are read, so their offsets match.
layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

in vec3 Position;

out vec3 skyDir;
out vec4 tint;

void main() {
    vec4 pos = ProjMat * ModelViewMat * vec4(Position, 1.0);
    // Pinned to the far plane, so the box never hides the world drawn after it.
    gl_Position = pos.xyww;
    // The unit box is world-aligned: a vertex is its own view direction.
    skyDir = Position;
    tint = ColorModulator;
}
