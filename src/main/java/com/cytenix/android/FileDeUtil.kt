/*
 * Reads an asset whole, applies a chained XOR starting from seed to its first enLen bytes, and
 * returns all the bytes in a direct buffer.
 */
package com.cytenix.android

import android.content.Context
import java.nio.ByteBuffer
import kotlin.experimental.xor

object FileDeUtil {
    fun readAssets(filePath:String,context: Context,enLen:Int,seed:Byte):ByteBuffer{
        val inputStream =context.resources.assets.open(filePath)
        val size = inputStream.available()
        val byteArray = ByteArray(size)
        inputStream.read(byteArray)
        inputStream.close()
        // 前enLen个字节做链式异或：每个结果作为下一个字节的密钥
        var s=seed
        // enLen must not exceed the asset size. Example: seed 0x05 with bytes 0x01, 0x02 gives
        // 0x04, then 0x06.
        for(i in 0 until  enLen){
            byteArray[i]=byteArray[i] xor s
            s=byteArray[i]
        }
        val byteBuffer=ByteBuffer.allocateDirect(size)
        byteBuffer.put(byteArray)
        return byteBuffer
    }

}
