/*
 * Robolectric stand-in for a platform detail the JVM lacks: Android's APK signature check reads the
 * APK by mapping it into a DirectByteBuffer (MemoryMappedFileDataSource), which a JVM class cannot
 * build. Answering "incremental" makes the same check read it with pread instead, the path Android
 * itself takes for files on incremental storage; the signature is still fully verified.
 */
package com.pellato.supersound.standin

import android.os.incremental.IncrementalManager
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = IncrementalManager::class, isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor): Boolean = true
    }
}
