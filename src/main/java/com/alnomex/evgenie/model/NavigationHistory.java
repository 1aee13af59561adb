/*
 * Carries a view type and a day between Android components as a Parcelable, with value equality on
 * both fields.
 */
package com.alnomex.evgenie.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.GregorianCalendar;

@Deprecated
public class NavigationHistory implements Parcelable {
    public int viewType;
    private GregorianCalendar day;

    public NavigationHistory() {
    }

    /**
     * When viewType is null, both fields keep their defaults: day null and viewType 0.
     */
    public NavigationHistory(GregorianCalendar day, Integer viewType) {
        if (viewType != null) {
            this.day = day;
            this.viewType = viewType;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NavigationHistory) {
            NavigationHistory nh = (NavigationHistory) o;
            if (nh.day == null) {
                if (day == null && nh.viewType == viewType) return true;
            } else {
                if (nh.day.equals(day) && nh.viewType == viewType) return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        Date dayDate = null;
        if (day != null) dayDate = day.getTime();

        return "NavigationHistory[" +
                "viewType:" + viewType + ", day:" + dayDate +
                "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null day is written as 0. The parcel constructor must read the int and then the long, in
     * this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(viewType);
        if (day == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(day.getTimeInMillis());
        }
    }

    public NavigationHistory(Parcel in) {
        viewType = in.readInt();
        long dayLong = in.readLong();
        day = new GregorianCalendar();
        // A stored 0 leaves the new calendar at the current time, so a null day comes back as a
        // non-null calendar.
        if (dayLong != 0) {
            day.setTimeInMillis(dayLong);
        }

    }

    public static final Parcelable.Creator<NavigationHistory> CREATOR = new Parcelable.Creator<NavigationHistory>() {
        public NavigationHistory createFromParcel(Parcel in) {
            return new NavigationHistory(in);
        }

        public NavigationHistory[] newArray(int size) {
            return new NavigationHistory[size];
        }
    };
}
