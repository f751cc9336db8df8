#version 310 es
// Sums squared samples per bin for GpuMeter. Bin i covers samples from ends[i - 1] (0 for the first)
// up to ends[i]. Each sum is an unsigned 96-bit value in the low three words of its uvec4.
layout(local_size_x = 32) in;
layout(std430, binding = 0) readonly buffer Samples { int samples[]; };
layout(std430, binding = 1) readonly buffer Ends { int ends[]; };
layout(std430, binding = 2) writeonly buffer Sums { uvec4 sums[]; };
uniform uint bins;

void main() {
    uint bin = gl_GlobalInvocationID.x;
    if (bin >= bins) return;
    int start = bin == 0u ? 0 : ends[bin - 1u];
    int end = ends[bin];
    uint low = 0u, middle = 0u, high = 0u;
    for (int i = start; i < end; i++) {
        int value = samples[i];
        // The magnitude as uint, so -2147483648 gives 2147483648.
        uint size = value < 0 ? 0u - uint(value) : uint(value);
        uint squareHigh, squareLow, carryLow, carryHigh, carryMiddle;
        umulExtended(size, size, squareHigh, squareLow);
        low = uaddCarry(low, squareLow, carryLow);
        middle = uaddCarry(middle, squareHigh, carryHigh);
        middle = uaddCarry(middle, carryLow, carryMiddle);
        high += carryHigh + carryMiddle;
    }
    sums[bin] = uvec4(low, middle, high, 0u);
}
