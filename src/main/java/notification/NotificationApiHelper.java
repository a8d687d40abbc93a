package notification;

import android.graphics.drawable.Icon;

final class NotificationApiHelper {
    private NotificationApiHelper() {
    }

    /** The type of a platform Icon; Icon.getType is public from API 28. */
    static int getIconType(Object icon) {
        return ((Icon) icon).getType();
    }
}
