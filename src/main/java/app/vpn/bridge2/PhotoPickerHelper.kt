/*
 * Helps with using a system photo picker. findPickImagesActivity resolves the PICK_IMAGES action
 * to a default activity from the system only, and getMimeType maps a requested visual media type
 * to a MIME pattern.
 */
package app.vpn.bridge2

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VideoOnly
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VisualMediaType
import kotlin.NoWhenBranchMatchedException

object PhotoPickerHelper {
    fun findPickImagesActivity(activity: Activity): ResolveInfo? {
        val pm = activity.packageManager
        val intent = Intent("androidx.activity.result.contract.action.PICK_IMAGES")
        // Returns null when no system app handles the action.
        return pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY)
    }

    fun getMimeType(input: VisualMediaType): String? {
        return when (input) {
            is ImageOnly -> "image/*"
            is VideoOnly -> "video/*"
            is ImageAndVideo -> null
            else -> {
                // Any other VisualMediaType subtype throws instead of returning a value.
                throw NoWhenBranchMatchedException()
            }
        }
    }
}
