package belnodor.usage;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.safedk.appwrapper.AppWrapperRunner;

/**
 * Display names of SDKs, read from a JSON object mapping an SDK package to its name.
 */
public class SdkNameResolver {
    private static Map names = new HashMap();

    public static void load(String path) {
        try (Reader reader = new FileReader(path)) {
            names = new Gson().fromJson(reader, HashMap.class);
        } catch (IOException e) {
            AppWrapperRunner.logException(e);
        }
    }
}
