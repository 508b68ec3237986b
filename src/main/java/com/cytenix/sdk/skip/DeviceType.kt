/*
 * Chooses how SkipModel.create configures the interpreter: GPU delegate, NNAPI, or plain CPU.
 */
package com.cytenix.sdk.skip

enum class DeviceType {
    CPU, NNAPI, GPU
}
