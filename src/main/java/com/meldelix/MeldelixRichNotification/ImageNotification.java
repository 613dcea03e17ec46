/*
 * Builds an image notification in the background: doInBackground fetches a collapsed and an
 * expanded PNG keyed by richImageKey and the device language. If that fails it tries the English
 * files at the same base URL, and then drawables bundled in the app. onPostExecute, on the main
 * thread, hands both bitmaps with the stored title, text, intent, channel and id to
 * onNotifImageDownloaded. That method shows custom layouts when both images exist and plain title
 * and text otherwise, on a base builder from constructImmediateNotification. The two bitmap fields
 * are the only state passed from the background step to the main-thread step, and they stay null
 * when every source fails.
 */
package com.meldelix.MeldelixRichNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ImageNotification extends AsyncTask<Void, Void, Void> {

    private String contentText;
    private String titleText;
    private String richImageKey;
    /**
     * Written on the background thread and read in onPostExecute; stays null until some source
     * decodes an image.
     */
    private Bitmap collapsedImage;
    private Bitmap expandedImage;
    private int notifId;
    private Context context;
    /**
     * Wrapped in a PendingIntent whose request code is notifId, so the id also keeps the tap
     * intents apart.
     */
    private Intent notificationIntent;
    private String channel;

    public ImageNotification(String channelId,
                              Context context,
                              Intent notificationIntent,
                              String titleText,
                              String contentText,
                              String richImageKey,
                              int notifId)
    {
        // Only stores the arguments; nothing is downloaded until the task is executed.
        this.channel = channelId;
        this.context = context;
        this.notificationIntent = notificationIntent;
        this.titleText = titleText;
        this.contentText = contentText;
        this.richImageKey = richImageKey;
        this.notifId = notifId;

        Log.d("ImageDownloader", "downloadNotificationImage");
    }


    //-----------------------------------------------------------------------------------------------------
    // Async Image Download
    //-----------------------------------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {

        Log.d("ImageDownloader", "doInBackground");

        // The base URL comes from a string resource looked up by name at runtime; a missing
        // resource makes getString throw, the task returns early, and onPostExecute still runs
        // with both bitmaps null, so a plain text notification is posted.
        String s3ImageURL = null;
        try {
            s3ImageURL = context.getString(context.getResources().getIdentifier("S3AssetURL", "string", context.getPackageName()));
        } catch (Exception ex) {
            Log.d("ImageDownloader", "Could not get S3 base asset path in resources");
            ex.printStackTrace();
            return null;
        }

        // Maps the default locale string to a file suffix, e.g. fr_FR gives fr while fr_CA gives
        // en.
        String file_suffix_lang = GetDeviceLanguageSuffix(Locale.getDefault().toString());
        // Example: base B, key sale and suffix fr give B/sale/sale_collapsed_fr.png and
        // B/sale/sale_expanded_fr.png.
        String file_name_collapsed = s3ImageURL + "/" + richImageKey + "/" + richImageKey + "_collapsed_" + file_suffix_lang + ".png";
        String file_name_expanded = s3ImageURL + "/" + richImageKey + "/" + richImageKey + "_expanded_" + file_suffix_lang + ".png";

        URL collapsedURL = null;
        URL expandedURL = null;
        try {
            collapsedURL = new URL(file_name_collapsed);
            expandedURL = new URL(file_name_expanded);

            // The two images are fetched one after the other; an IOException from either, even
            // after the collapsed image already decoded, leaves this block and retries both with
            // the English files.
            HttpURLConnection connection = (HttpURLConnection) collapsedURL.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // decodeStream returns null rather than throwing when the body is not an image, so
            // that case does not reach the fallbacks and the field simply stays null.
            collapsedImage = BitmapFactory.decodeStream(connection.getInputStream());
            connection.disconnect();

            connection = (HttpURLConnection) expandedURL.openConnection();
            connection.setDoInput(true);
            connection.connect();
            expandedImage = BitmapFactory.decodeStream(connection.getInputStream());
            connection.disconnect();

        } catch (IOException e) {

            Log.d("ImageDownloader", "Non Localized fall-back");
            e.printStackTrace();

            try {

                // The second attempt uses the fixed en suffix; when the device suffix is already
                // en it requests the same URLs again.
                file_name_collapsed = s3ImageURL + "/" + richImageKey + "/" + richImageKey + "_collapsed_" + "en" + ".png";
                file_name_expanded = s3ImageURL + "/" + richImageKey + "/" + richImageKey + "_expanded_" + "en" + ".png";
                collapsedURL = new URL(file_name_collapsed);
                expandedURL = new URL(file_name_expanded);

                HttpURLConnection connection = (HttpURLConnection) collapsedURL.openConnection();
                connection.setDoInput(true);
                connection.connect();
                collapsedImage = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();

                connection = (HttpURLConnection) expandedURL.openConnection();
                connection.setDoInput(true);
                connection.connect();
                expandedImage = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();

            } catch (IOException ex) {

                Log.d("ImageDownloader", "Local file fall-back");
                ex.printStackTrace();

                try {

                    // The last resort looks up drawables such as sale_collapsed_fr in the app
                    // package, using the device suffix rather than en.
                    int collapsedImageResourceID = context.getResources().getIdentifier(richImageKey + "_collapsed_" + file_suffix_lang, "drawable", context.getPackageName());
                    int expandedImageResourceID = context.getResources().getIdentifier(richImageKey + "_expanded_" + file_suffix_lang, "drawable", context.getPackageName());

                    collapsedImage = BitmapFactory.decodeResource(context.getResources(), collapsedImageResourceID);
                    expandedImage = BitmapFactory.decodeResource(context.getResources(), expandedImageResourceID);

                } catch (Exception assetEx) {
                    assetEx.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        Log.d("ImageDownloader", "onPostExecute");

        // Runs after doInBackground, including after its early return, so both the image and text
        // paths end here.
        onNotifImageDownloaded(channel, context, notificationIntent, titleText, contentText, notifId, collapsedImage, expandedImage);
    }



    //-----------------------------------------------------------------------------------------------------
    // Notification Constructor
    //-----------------------------------------------------------------------------------------------------

    static void onNotifImageDownloaded(String channel, Context context, Intent pushIntent, String titleText, String contentText, int notifId, Bitmap collapsedImage, Bitmap expandedImage)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
        // Without the notification service nothing is posted and the bitmaps are dropped.
        if (null == notificationManager)
           return;

        NotificationCompat.Builder notifBuilder = constructImmediateNotification(channel, context, pushIntent, notifId);

        // If successful in getting image, create custom view Layout
        if (collapsedImage != null && expandedImage != null)
        {
            // Create RemoteViews from the collapsed notification layout
            RemoteViews contentView = new RemoteViews(
                    context.getPackageName(),
                    context.getResources().getIdentifier("notification", "layout", context.getPackageName()));

            // Put the collapsed image bitmap into the layout's image view
            contentView.setImageViewBitmap(
                    context.getResources().getIdentifier("notification_image", "id", context.getPackageName()),
                    collapsedImage);

            // Show the app icon in the layout's icon view
            contentView.setImageViewResource(
                    context.getResources().getIdentifier("notification_icon", "id", context.getPackageName()),
                    context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName())
            );

            // Add the whole content view to the notification
            notifBuilder.setCustomContentView(contentView);

            // Pick the expanded layout by the expanded image's aspect ratio
            if (expandedImage != null)
            {
                // Default expanded layout and image view names; all layout and id names are
                // resolved at runtime, so they must exist in the app's resources.
                String expandedLayout = "notification_expanded_100";
                String expandedID = "notification_expanded_image_100";
                // Integer division compares the truncated ratio: 1200x600 gives 2 and picks the
                // _200 layout, 1500x600 also gives 2, and 1000x600 gives 1 and keeps _100.
                if ((expandedImage.getWidth() / expandedImage.getHeight()) == 2)
                {
                    expandedLayout = "notification_expanded_200";
                    expandedID = "notification_expanded_image_200";
                }

                // Hook in expanded layout
                RemoteViews expandedDrawerContentView = new RemoteViews(
                        context.getPackageName(),
                        context.getResources().getIdentifier(expandedLayout, "layout", context.getPackageName()));

                // Put the expanded image bitmap into the expanded layout's image view
                expandedDrawerContentView.setImageViewBitmap(
                        context.getResources().getIdentifier(expandedID, "id", context.getPackageName()),
                        expandedImage);

                // The big content view shows when the notification is expanded, the collapsed
                // custom view otherwise.
                notifBuilder.setCustomBigContentView(expandedDrawerContentView);
            }

        }
        else
        {
            // Title and text are set only on this path, taken when either bitmap is missing; the
            // custom layouts receive neither string.
            notifBuilder.setContentText(contentText);
            notifBuilder.setContentTitle(titleText);
        }

        try {
            // Posting again with the same notifId replaces the earlier notification; a failure in
            // build or notify is logged and otherwise ignored.
            notificationManager.notify(notifId, notifBuilder.build());
        } catch (Exception ex) {
            Log.e("ImageDownloader", "Exception caught adding notification: " + ex.getMessage());
        }
    }

    private static NotificationCompat.Builder constructImmediateNotification(String channel, Context context, Intent notificationIntent, int notificationId)
    {

        // Builds the base shared by the image and text paths: icons, tap intent, auto-cancel and
        // sound.
        Log.v("ImageDownloader", "Constructing new text notification.");

        NotificationCompat.Builder builder;
        // From API 26 the builder takes the channel id; below that the channel argument is not
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = new NotificationCompat.Builder(context, channel);
        else
            builder = new NotificationCompat.Builder(context);

        // The small icon is found by drawable name at runtime.
        builder.setSmallIcon( context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName() ) );

        // Create notification large icon from App Icon and apply to notification
        int appIconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists, so the large icon is
        // skipped instead of decoded.
        if (appIconId != 0)
        {
            Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), appIconId);
            if (largeIconBmp != null)
                builder.setLargeIcon(largeIconBmp);
        }

        // FLAG_UPDATE_CURRENT with notifId as request code means a later call with the same id and
        // an equal intent updates the extras of the existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        // A tap dismisses the notification; only the default sound is requested, not vibration or
        // lights.
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        return builder;
    }



    //-----------------------------------------------------------------------------------------------------
    // Internal support Functions
    //-----------------------------------------------------------------------------------------------------

    private static String GetDeviceLanguageSuffix(String lang)
    {
        // Any locale string not listed below, or null or empty input, yields en.
        String file_suffix_lang = "en";
        if (lang == null || lang.isEmpty())
            return file_suffix_lang;

        Log.v("ImageDownloader", "Device Locale is: " + lang);

        // Matching is exact, so only the bare language or the one listed country form matches:
        // de_DE gives de, but de_AT or es_MX gives en.
        switch (lang)
        {
            case "fr":
            case "fr_FR":
                file_suffix_lang = "fr";
                break;

            case "it":
            case "it_IT":
                file_suffix_lang = "it";
                break;

            case "de":
            case "de_DE":
                file_suffix_lang = "de";
                break;

            case "es":
            case "es_ES":
                file_suffix_lang = "es";
                break;
        }

        return file_suffix_lang;
    }
}
