/*
 * Holds what the download notification shows: the activity class to open, a title, a small icon
 * and a done icon as drawable resource ids, and an optional large icon bitmap. The constructor
 * looks the drawable names up in the app package. When a name is not found it falls back to a
 * system download icon or to the app icon. As a Parcelable the settings travel in a Bundle
 * together with their bitmap.
 */
package com.calmebex.sisyphus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * NotificationSettings is responsible for UI showing of notification status bar.
 */
public final class NotificationSettings implements Parcelable {
    /**
     * Rebuilds settings from a Parcel written by writeToParcel.
     */
    public static final Parcelable.Creator<NotificationSettings> CREATOR = new Parcelable.Creator<NotificationSettings>() {
        public NotificationSettings createFromParcel(Parcel in) {
            return new NotificationSettings(in);
        }

        public NotificationSettings[] newArray(int size) {
            return new NotificationSettings[size];
        }
    };

    private final String activityClassName;
    private final String title;
    /**
     * Never 0, because the constructor puts a system icon in place of a name that is not found.
     */
    private final int smallIconRes;
    private final int doneIconRes;
    /**
     * Null when no large icon was asked for or the app icon could not be loaded.
     */
    private final Bitmap largeIcon;

    public int getDoneIconRes() {
        return doneIconRes;
    }

    public int getSmallIconRes() {
        return smallIconRes;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public String getTitle() {
        return title;
    }

    public NotificationSettings(Context context,
                                String activityClassName,
                                String title,
                                String smallIcon,
                                String doneIcon,
                                String largeIcon) {
        this.activityClassName = activityClassName;
        this.title = title;

        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // getIdentifier returns 0 for a name with no drawable in this package, which selects the
        // system fallback.
        int smallIconRes = resources.getIdentifier(smallIcon, "drawable", packageName);
        if (smallIconRes == 0) {
            smallIconRes = android.R.drawable.stat_sys_download;
        }
        this.smallIconRes = smallIconRes;

        int doneIconRes = resources.getIdentifier(doneIcon, "drawable", packageName);
        if (doneIconRes == 0) {
            doneIconRes = android.R.drawable.stat_sys_download_done;
        }
        this.doneIconRes = doneIconRes;

        // An empty name means no large icon at all, while an unknown name falls back to the app
        // icon.
        if (!largeIcon.equals("")) {
            int largeIconRes = resources.getIdentifier(largeIcon, "drawable", packageName);
            if (largeIconRes == 0) {
                Drawable drawable;
                try {
                    drawable = context.getPackageManager().getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    this.largeIcon = null;
                    e.printStackTrace();
                    // Returning early is allowed because every other final field is already
                    // assigned here.
                    return;
                }
                if (drawable instanceof BitmapDrawable) {
                    this.largeIcon = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    // An adaptive launcher icon has no bitmap of its own, so it is drawn into one.
                    this.largeIcon = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    // A drawable's bounds start empty, so without this it would draw nothing into
                    // the bitmap.
                    drawable.setBounds(0, 0, this.largeIcon.getWidth(), this.largeIcon.getHeight());
                    drawable.draw(new Canvas(this.largeIcon));
                }
            } else {

                this.largeIcon = BitmapFactory.decodeResource(resources, largeIconRes);
            }
        } else {
            this.largeIcon = null;
        }
    }

    /**
     * Copies references, so both objects share the same Bitmap.
     */
    public NotificationSettings(NotificationSettings that) {
        this.activityClassName = that.activityClassName;
        this.title = that.title;
        this.smallIconRes = that.smallIconRes;
        this.doneIconRes = that.doneIconRes;
        this.largeIcon = that.largeIcon;
    }

    private NotificationSettings(Parcel in) {
        this.activityClassName = in.readString();
        this.title = in.readString();
        this.smallIconRes = in.readInt();
        this.doneIconRes = in.readInt();
        // Same order as writeToParcel; writeValue tags the value's type, so a null bitmap survives
        // the round trip.
        this.largeIcon = (Bitmap)in.readValue(NotificationSettings.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(activityClassName);
        out.writeString(title);
        out.writeInt(smallIconRes);
        out.writeInt(doneIconRes);
        out.writeValue(largeIcon);
    }
}
