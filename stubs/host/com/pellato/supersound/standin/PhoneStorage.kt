/*
 * Device stand-in (not a device): the phone's storage as StatFs reports it under Robolectric,
 * which otherwise reports 0 bytes: a 64 GiB volume with 32 GiB free, for every path.
 */
package com.pellato.supersound.standin

import org.robolectric.shadows.ShadowStatFs

object PhoneStorage {
    private const val GIB_BLOCKS = (1L shl 30) / 4096

    fun install() = ShadowStatFs.registerStats("/", (64 * GIB_BLOCKS).toInt(), (32 * GIB_BLOCKS).toInt(), (32 * GIB_BLOCKS).toInt())
}
