/*
 * Names two semi-planar YUV layouts; NV12 interleaves U before V, NV21 V before U.
 */
package com.evvonia.cherrysip.baresip

enum class YUVMODE {
    NV12,
    NV21
}
