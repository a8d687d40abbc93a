/*
 * Checks the photo-picker helper: resolving the PICK_IMAGES action to a registered system
 * activity, and mapping picker media types to MIME types.
 */
package app.vpn.bridge2

import android.app.Activity
import android.content.Intent
import android.content.pm.*
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class PhotoPickerHelperTest {
    @Test
    fun findPickImagesActivityResolvesTheSystemPicker() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val info = ResolveInfo()
        info.activityInfo = ActivityInfo().apply {
            name = "P"
            // FLAG_SYSTEM makes the registered activity look like one that comes from a system
            // app.
            applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
        }
        Shadows.shadowOf(activity.packageManager)
            .addResolveInfoForIntent(Intent("androidx.activity.result.contract.action.PICK_IMAGES"), info)
        assertEquals("P", PhotoPickerHelper.findPickImagesActivity(activity)?.activityInfo?.name)
    }

    // The expected exception passes the test only if it comes from the SingleMimeType call,
    // because a failed assert throws AssertionError first.
    @Test(expected = NoWhenBranchMatchedException::class)
    fun getMimeTypeMapsEachMediaTypeAndThrowsOnAnother() {
        val types = listOf(ImageOnly, VideoOnly, ImageAndVideo).map(PhotoPickerHelper::getMimeType)
        assertEquals(listOf("image/*", "video/*", null), types)
        PhotoPickerHelper.getMimeType(SingleMimeType("image/png"))
    }
}
