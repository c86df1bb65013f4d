/*
 * Parcelable holder for a notification title and message. writeToParcel, the Parcel constructor
 * and readFromParcel all use the same order, title then message, and CREATOR depends on that order
 * to rebuild instances.
 */
package com.xiaomi.xms.wearable.notify;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationData implements Parcelable {
    public static final Parcelable.Creator<NotificationData> CREATOR = new Parcelable.Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel parcel) {
            return new NotificationData(parcel);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };
    public String message;
    public String title;

    public NotificationData() {
    }

    /**
     * Order must match writeToParcel: title first, then message.
     */
    public NotificationData(Parcel parcel) {
        this.title = parcel.readString();
        this.message = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMessage() {
        return this.message;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Refills an existing instance in place, reading the same two strings in the same order as the
     * Parcel constructor.
     */
    public void readFromParcel(Parcel parcel) {
        this.title = parcel.readString();
        this.message = parcel.readString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Either field may be null; writeString records null and readString returns it.
        parcel.writeString(this.title);
        parcel.writeString(this.message);
    }
}
