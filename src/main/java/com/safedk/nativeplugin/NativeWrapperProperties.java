package com.safedk.nativeplugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

/**
 * The wrapper's properties. The command's camelCase settings are kept under the snake_case names
 * the wrapper reads (for example serverUrl as server_url); settings that are not given are left out.
 */
public class NativeWrapperProperties extends Properties {
    private final String rootProjectDir;

    public NativeWrapperProperties(String apiKey, String compileUrl, String serverUrl, String loggerDebugMode,
                                   String reportInterval, String isIlog, String isMinimalMainDex,
                                   String rootProjectDir, String sdksListEnv) {
        this.rootProjectDir = rootProjectDir;
        setIfPresent("api_key", apiKey);
        setIfPresent("compile_url", compileUrl);
        setIfPresent("server_url", serverUrl);
        setIfPresent("logger_debug_mode", loggerDebugMode);
        setIfPresent("report_interval", reportInterval);
        setIfPresent("is_ilog", isIlog);
        setIfPresent("is_minimal_main_dex", isMinimalMainDex);
        setIfPresent("root_project_dir", rootProjectDir);
        setIfPresent("sdks_list_env", sdksListEnv);
    }

    private void setIfPresent(String key, String value) {
        if (value != null) {
            setProperty(key, value);
        }
    }

    /**
     * Writes the properties to the project's private folder and returns the file's path.
     */
    public String saveAndGetPropertiesPath() {
        File file = new File(rootProjectDir, NativePlugin.SAFEDK_PROPERTIES);
        try (Writer writer = new FileWriter(file)) {
            store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getAbsolutePath();
    }
}
