package notification;

final class NotificationBuilder {
    /** Longest text a notification keeps, as NotificationCompat.Builder caps it. */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    private NotificationBuilder() {
    }

    /** Cuts the text to its first 5120 characters; shorter text and null pass unchanged. */
    static CharSequence limitLength(CharSequence cs) {
        if (cs == null) {
            return cs;
        }
        if (cs.length() > MAX_CHARSEQUENCE_LENGTH) {
            cs = cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return cs;
    }
}
