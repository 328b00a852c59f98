/*
 * Robolectric stand-in: Robolectric's own SigningInfo shadow answers only the signers a test set on
 * it, so the signers Android verified in an APK (getPackageArchiveInfo) would read as none. This
 * shadow replaces it and implements nothing, so SigningInfo runs as on a phone.
 */
package com.pellato.supersound.standin

import android.content.pm.SigningInfo
import org.robolectric.annotation.Implements

@Implements(SigningInfo::class)
class ShadowVerifiedSigningInfo
