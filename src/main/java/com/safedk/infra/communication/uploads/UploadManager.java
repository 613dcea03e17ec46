package com.safedk.infra.communication.uploads;

import com.safedk.nativeplugin.NativeWrapperProperties;
import com.safedk.nativeplugin.WrapperLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Posts the wrapper's report (app_output.json) with the api key to the report server.
 */
public class UploadManager {
    /** Set when the server refuses the api key. */
    public static boolean apiKeyError = false;

    /**
     * Uploads the report to compile_url, or to server_url when compile_url is not set. Nothing is
     * sent when no url is set or no report was written. A failed upload throws.
     */
    public static void uploadIfNeeded(String rootDir, String jsonPath, int connectTimeout, int readTimeout,
                                      NativeWrapperProperties props, WrapperLogger logger) throws IOException {
        String url = props.getProperty("compile_url", props.getProperty("server_url"));
        File report = new File(jsonPath);
        if (url == null || !report.isFile()) {
            logger.debug("No report upload");
            return;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Api-Key", props.getProperty("api_key"));
        try (OutputStream out = connection.getOutputStream()) {
            Files.copy(report.toPath(), out);
        }

        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
            apiKeyError = true;
            logger.error("The report server refused the api key");
        } else if (code / 100 != 2) {
            throw new IOException("Report upload failed: HTTP " + code);
        } else {
            logger.debug("Report uploaded to " + url);
        }
    }
}
