/*
 * Builds a notification action from an icon resource, a label and a PendingIntent, working out the
 * icon's type so that a resource id can be kept alongside the IconCompat.
 */
package notification;

import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import java.lang.reflect.InvocationTargetException;

public final class NotificationAction {
    public final PendingIntent actionIntent;
    public final boolean allowGeneratedReplies;
    public final Bundle extras;
    public int iconResId;
    public IconCompat icon;
    public boolean authenticationRequired;
    public final CharSequence title;

    public NotificationAction(int iconRes, String text, PendingIntent pendingIntent) {
        IconCompat iconCompat = null;
        // A resource id of 0 means no icon: icon stays null and iconResId stays 0.
        if (iconRes != 0) {
            iconCompat = IconCompat.createWithResource(null, "", iconRes);
        }
        Bundle bundle = new Bundle();
        this.authenticationRequired = true;
        this.icon = iconCompat;
        if (iconCompat != null) {
            int iconType = iconCompat.mType;
            // Type still unknown: ask the platform icon for it
            if (iconType == IconCompat.TYPE_UNKNOWN) {
                // On API 28 and later a helper reads the type; earlier platforms have no public
                // getType on Icon, so it is called by reflection, and any failure is logged and
                // leaves the type unknown.
                Object iconObject = iconCompat.toIcon();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    iconType = NotificationApiHelper.getIconType(iconObject);
                } else {
                    try {
                        iconType = ((Integer) iconObject.getClass().getMethod("getType").invoke(iconObject, new Object[0])).intValue();
                    } catch (IllegalAccessException e) {
                        Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
                    } catch (InvocationTargetException e2) {
                        Log.e("IconCompat", "Unable to get icon type " + iconObject, e2);
                    } catch (NoSuchMethodException e3) {
                        Log.e("IconCompat", "Unable to get icon type " + iconObject, e3);
                    }
                }
            }
            // iconResId is set only for resource icons; any other type, or one still unknown,
            // leaves it at 0.
            if (iconType == IconCompat.TYPE_RESOURCE) {
                this.iconResId = iconCompat.getResId();
            }
        }
        this.title = NotificationBuilder.limitLength(text);
        this.actionIntent = pendingIntent;
        // extras starts as a new, empty Bundle held by this action.
        this.extras = bundle;
        this.allowGeneratedReplies = true;
        this.authenticationRequired = true;
    }
}
