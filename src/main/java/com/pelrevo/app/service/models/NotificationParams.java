/*
 * Carries the ongoing notification's title across a Parcel. writeToParcel writes the one string
 * and CREATOR reads it back from the same position, so both must change together if a field is
 * added.
 */
package com.pelrevo.app.service.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the running service's ongoing notification shows: its title.
 */
public final class NotificationParams implements Parcelable {
    public final String title;

    public NotificationParams(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel's string methods accept null, so a null title is read back as null.
        dest.writeString(title);
    }

    public static final Creator<NotificationParams> CREATOR = new Creator<NotificationParams>() {
        @Override
        public NotificationParams createFromParcel(Parcel in) {
            return new NotificationParams(in.readString());
        }

        @Override
        public NotificationParams[] newArray(int size) {
            return new NotificationParams[size];
        }
    };
}
