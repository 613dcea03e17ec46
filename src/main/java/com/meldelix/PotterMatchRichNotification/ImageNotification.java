/*
 * Downloads a collapsed and an expanded image for one rich notification on a background thread,
 * then posts the notification on the main thread. doInBackground builds image URLs from a base URL
 * string resource, the image key and the device language. It retries with English images, then
 * falls back to bundled drawables, and stores the results in two bitmap fields. onPostExecute
 * hands those fields to onNotifImageDownloaded, which starts from the builder made by
 * constructImmediateNotification. It adds custom layouts only when both bitmaps exist; otherwise
 * it sets the title and text. The constructor only stores values; nothing runs until execute is
 * called.
 */
package com.meldelix.PotterMatchRichNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Each instance carries the inputs for one notification and, as with any AsyncTask, can be
 * executed only once.
 */
public class ImageNotification extends AsyncTask<Void, Void, Void>
{
    private static final String TAG = "MeldelixImageDownloader";
    private static final String ENGLISH_MODIFIER = "en";
    private static final String COLLAPSED_MODIFIER = "_collapsed_";
    private static final String EXPANDED_MODIFIER = "_expanded_";
    private static final String FILE_EXTENSION = ".png";

    private String channel;
    private Context context;
    private Intent notificationIntent;
    private String contentText;
    private String titleText;
    /**
     * Used three ways: as the remote folder name, as the remote file prefix, and as the prefix of
     * the bundled drawable names.
     */
    private String richImageKey;
    /**
     * Serves as both the notification id and the PendingIntent request code, so posting again with
     * the same id replaces the earlier notification and its intent.
     */
    private int notifId;
    /**
     * Written by doInBackground and read by onPostExecute; if either bitmap is null, the
     * notification is posted as plain text.
     */
    private Bitmap collapsedImage;
    private Bitmap expandedImage;

    /**
     * Layout resource names resolved at post time; a null or empty name selects the default
     * layouts.
     */
    private String customCollapsedLayoutId;
    private String customExpandedLayoutId;
    private String customSoundId;

    public ImageNotification(String notifChannel, Context ctx, Intent notifIntent, String title, String content, String imageKey, int notifId, String collapsedLayoutId, String expandedLayoutId, String soundId)
    {
        this.channel = notifChannel;
        this.context = ctx;
        this.notificationIntent = notifIntent;
        this.titleText = title;
        this.contentText = content;
        this.richImageKey = imageKey;
        this.notifId = notifId;
        this.customCollapsedLayoutId = collapsedLayoutId;
        this.customExpandedLayoutId = expandedLayoutId;
        this.customSoundId = soundId;
        Log.d(TAG, "****** downloadNotificationImage");
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        Log.d(TAG, "****** doInBackground");
        String assetUrl = "";
        try {
            // getIdentifier returns 0 for a missing resource, and getString then throws. Returning
            // here leaves both bitmaps null, so onPostExecute still posts a plain text
            // notification.
            assetUrl = context.getString(context.getResources().getIdentifier("S3AssetURL", "string", context.getPackageName()));
        }
        catch (Exception e){
            Log.d(TAG, "****** Could not get S3 base asset path in resources");
            e.printStackTrace();
            return null;
        }
        final String language = Locale.getDefault().getLanguage();
        // Example: base "B", key "k" and language "fr" give B/k/k_collapsed_fr.png and
        // B/k/k_expanded_fr.png.
        final String collapsedImageUrl = assetUrl + "/" + this.richImageKey + "/" + this.richImageKey + COLLAPSED_MODIFIER + language + FILE_EXTENSION;
        final String expandedImageUrl = assetUrl + "/" + this.richImageKey + "/" + this.richImageKey + EXPANDED_MODIFIER + language + FILE_EXTENSION;
        try {
            URL collapsedUrl = new URL(collapsedImageUrl);
            URL expandedUrl = new URL(expandedImageUrl);
            HttpURLConnection connection = (HttpURLConnection) collapsedUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // getInputStream throws an IOException for HTTP error responses such as 404, which
            // moves control to the English retry. A body that BitmapFactory cannot decode returns
            // null instead, with no exception and no retry.
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            this.collapsedImage = myBitmap;
            input.close();
            connection.disconnect();

            connection = (HttpURLConnection) expandedUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            this.expandedImage = myBitmap;
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            // Both English URLs are fetched again even when only the expanded download failed, so
            // a localized collapsed image is replaced whenever the English one loads.
            Log.d(TAG, "****** Non Localized fall-back");
            // fallback to english version for non localized content
            e.printStackTrace();
            try {
                final String collapsedImageNonLocalUrl = assetUrl + "/" + this.richImageKey + "/" + this.richImageKey + COLLAPSED_MODIFIER + ENGLISH_MODIFIER + FILE_EXTENSION;
                final String expandedImageNonLocalUrl = assetUrl + "/" + this.richImageKey + "/" + this.richImageKey + EXPANDED_MODIFIER + ENGLISH_MODIFIER + FILE_EXTENSION;

                URL collapsedUrl = new URL(collapsedImageNonLocalUrl);
                URL expandedUrl = new URL(expandedImageNonLocalUrl);

                HttpURLConnection connection = (HttpURLConnection) collapsedUrl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                this.collapsedImage = myBitmap;
                input.close();
                connection.disconnect();

                connection = (HttpURLConnection) expandedUrl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(input);
                this.expandedImage = myBitmap;
                input.close();
                connection.disconnect();
            }
            catch (IOException e2) {
                // The bundled drawables are named without the folder part and use the device
                // language, for example k_collapsed_fr.
                Log.d(TAG, "****** Local file fall-back");
                e2.printStackTrace();
                // fallback to local asset
                try {
                    Resources resources = this.context.getResources();
                    int collapsedImageIdent = resources.getIdentifier(this.richImageKey + COLLAPSED_MODIFIER + language, "drawable",
                            this.context.getPackageName());
                    int expandedImageIdent = resources.getIdentifier(this.richImageKey + EXPANDED_MODIFIER + language, "drawable",
                            this.context.getPackageName());
                    // A missing drawable gives identifier 0. The catch below keeps any failure
                    // here from escaping, and null bitmaps then lead to a plain text notification.
                    this.collapsedImage = BitmapFactory.decodeResource(this.context.getResources(), collapsedImageIdent);
                    this.expandedImage = BitmapFactory.decodeResource(this.context.getResources(), expandedImageIdent);
                }
                catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground returns, including when every image source
     * failed.
     */
    @Override
    protected void onPostExecute(Void result)
    {
        Log.d(TAG, "****** onPostExecute");
        onNotifImageDownloaded(this.channel, this.context, this.notificationIntent, this.titleText, this.contentText, this.notifId, this.collapsedImage, this.expandedImage, this.customCollapsedLayoutId, this.customExpandedLayoutId, this.customSoundId);
    }

    /**
     * Static, so a caller that already holds both bitmaps can post the notification without
     * downloading.
     */
    static void onNotifImageDownloaded(
            String channel, Context context, Intent notificationIntent, String title, String content,
            int notificationId, Bitmap collapsedImage, Bitmap expandedImage, String collapsedLayoutId, String expandedLayoutId, String soundId)
    {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service, nothing is posted.
        if (null == notificationManager)
            return;

        // will construct the immediate notification based on standard text notification.
        NotificationCompat.Builder builder = constructImmediateNotification(channel, context, notificationIntent, notificationId, soundId);

        // This branch sets no title or text, so the custom layouts carry everything shown.
        if (collapsedImage != null && expandedImage != null)
        {
            // construct the custom content view.
            int resId = 0;
            int imageResId = 0;
            // Example: layout name "promo" looks up layout promo and view id promo_image.
            if (collapsedLayoutId != null && !collapsedLayoutId.isEmpty()) {
                resId = context.getResources().getIdentifier(collapsedLayoutId, "layout", context.getPackageName());
                String imageId = collapsedLayoutId + "_image";
                imageResId = context.getResources().getIdentifier(imageId, "id", context.getPackageName());
                Log.d(TAG, "****** RN customCollapsedLayoutId=" + collapsedLayoutId);
            }
            if (resId == 0) {
                Log.d(TAG, "****** RN default LayoutId=notification");
                resId = context.getResources().getIdentifier("notification", "layout", context.getPackageName());
                imageResId = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
            }
            else if (imageResId == 0){
                imageResId = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
            }
            RemoteViews mRemoteView = new RemoteViews(context.getPackageName(), resId);
            mRemoteView.setImageViewBitmap(imageResId, collapsedImage);
            // The icon view is filled only when the chosen layout package defines an id named
            // notification_icon.
            int iconId = context.getResources().getIdentifier("notification_icon", "id",
                    context.getPackageName());
            if (iconId != 0) {
                int iconResId = context.getResources().getIdentifier("app_icon", "drawable",
                        context.getPackageName());
                mRemoteView.setImageViewResource(iconId, iconResId);
            }
            builder.setCustomContentView(mRemoteView);

            // Reset so that the collapsed layout id is not taken as a found expanded layout.
            resId = 0;
            if (expandedImage != null) {
                if (expandedLayoutId != null && !expandedLayoutId.isEmpty()) {
                    String imageId = expandedLayoutId + "_image";
                    resId = context.getResources().getIdentifier(expandedLayoutId, "layout", context.getPackageName());
                    imageResId = context.getResources().getIdentifier(imageId, "id", context.getPackageName());
                    Log.d(TAG, "****** RN Custom ExpandedLayoutId=" + expandedLayoutId);
                }
                // If either the custom layout or its image id is missing, both defaults are chosen
                // by aspect ratio. 1024x512 gives 2 and selects the _200 pair; 1000x600 gives 1
                // and selects _100; 1500x512 also gives 2.
                if (resId == 0 || imageResId == 0) {
                    // integer division: picks the wide layout when width is about twice the height
                    boolean is_ratio_two = (expandedImage.getWidth() / expandedImage.getHeight()) == 2;
                    String resIdName = "notification_expanded_100";
                    String imageResIdName = "notification_expanded_image_100";
                    if (is_ratio_two){
                        resIdName = "notification_expanded_200";
                        imageResIdName = "notification_expanded_image_200";
                    }
                    resId = context.getResources().getIdentifier(resIdName, "layout",
                            context.getPackageName());
                    imageResId = context.getResources().getIdentifier(imageResIdName, "id",
                            context.getPackageName());
                    Log.d(TAG, "****** RN Default ExpandedLayoutId=" + resIdName);
                }
                // If even the default resources are missing, the notification is posted with only
                // the collapsed view.
                if (resId != 0 && imageResId != 0) {
                    RemoteViews mRemoteViewExpanded = new RemoteViews(context.getPackageName(), resId);
                    mRemoteViewExpanded.setImageViewBitmap(imageResId, expandedImage);
                    builder.setCustomBigContentView(mRemoteViewExpanded);
                    Log.d(TAG, "****** RN Add Expanded View");
                }
                else{
                    Log.d(TAG, "****** RN Unable to Find Expanded View Resources");
                }
            }
        }
        else
        {
            // plain text notification.
            builder.setContentText(content);
            builder.setContentTitle(title);
        }
        // A failure while building or posting is only logged, so the notification is silently
        // dropped.
        try
        {
            // post the notification.
            notificationManager.notify(notificationId, builder.build());
        }
        catch (Exception e)
        {
            Log.e(TAG, "****** Exception caught adding notification: " + e.getMessage());
        }
    }

    /**
     * Builds the shared base with icon, tap action and sound; callers add the content.
     */
    private static NotificationCompat.Builder constructImmediateNotification(String channel, Context context,
                                                                             Intent notificationIntent,
                                                                             int notificationId, String soundId)
    {
        Log.v(TAG, "****** Constructing new text notification.");
        NotificationCompat.Builder builder;
        // Android 8.0 and later need a channel id on the builder; older versions use the
        // constructor without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder = new NotificationCompat.Builder(context, channel);
        }
        else{
            builder = new NotificationCompat.Builder(context);
        }
        // set the small icon.
        int iconId = context.getResources().getIdentifier("notification_icon", "drawable",
                context.getPackageName());
        builder.setSmallIcon(iconId);

        // create the content intent.
        PendingIntent contentIntent = null;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. Android
        // 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is added there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using the notification id as the request code keeps each notification's intent separate
        // instead of shared.
        contentIntent = PendingIntent.getActivity(context,
                notificationId,
                notificationIntent,
                flags);

        // set the content intent for the builder.
        builder.setContentIntent(contentIntent);
        // The notification is dismissed when tapped.
        builder.setAutoCancel(true);
        // add custom sound if needed.
        if (soundId != null && !soundId.trim().isEmpty())
        {
            String customSoundPath = "android.resource://" + context.getPackageName() + "/raw/" + soundId;
            builder.setSound(Uri.parse(customSoundPath));
            Log.i(TAG, "******Notification setCustomSound=" + soundId + ", path=" + customSoundPath);
        }
        // if no custom sound id is provided, let the system play the default sound.
        else
        {
            // On Android 8.0 and later, the channel's own sound setting takes precedence over both
            // of these builder values.
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        return builder;
    }
}
