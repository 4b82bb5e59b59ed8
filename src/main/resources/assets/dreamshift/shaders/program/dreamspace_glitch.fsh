#version 150

uniform sampler2D DiffuseSampler;
uniform float Intensity;
uniform float ElapsedSeconds;
uniform float ArrivalProgress;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // Bands of rows slide sideways, reshuffled 20 times a second; the slide grows with Intensity
    // and settles as the arrival completes.
    float band = floor(texCoord.y * 40.0) + floor(ElapsedSeconds * 20.0) * 7.0;
    float shift = (fract(sin(band * 12.9898) * 43758.5453) - 0.5) * 0.06 * Intensity * (1.0 - ArrivalProgress);
    fragColor = vec4(texture(DiffuseSampler, vec2(texCoord.x + shift, texCoord.y)).rgb, 1.0);
}
