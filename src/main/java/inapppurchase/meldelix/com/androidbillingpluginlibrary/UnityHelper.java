/*
 * Wraps a result in a success or failure envelope, turns it into a JSON string with org.json, and
 * sends it to a named method on a named Unity game object.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends billing answers to Unity as JSON: {"success":true,"data":{...}} or
 * {"success":false,"code":n,"data":{...}} / {"success":false,"code":n,"message":"..."}.
 */
public class UnityHelper {

    public static void UnitySendSuccessMessage(String gameObject, String method, Map<String, Object> data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("success", true);
        reply.put("data", data);
        send(gameObject, method, reply);
    }

    public static void UnitySendErrorMessage(String gameObject, String method, int code, Map<String, Object> data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("success", false);
        reply.put("code", code);
        reply.put("data", data);
        send(gameObject, method, reply);
    }

    /**
     * This form carries a plain message instead of a data map, as used for a service disconnect.
     */
    public static void UnitySendErrorMessage(String gameObject, String method, int code, String message) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("success", false);
        reply.put("code", code);
        reply.put("message", message);
        send(gameObject, method, reply);
    }

    private static void send(String gameObject, String method, Map<String, Object> reply) {
        // UnitySendMessage passes a single string argument, so the envelope is serialized first.
        // The JSONObject constructor converts the nested maps and lists, including lists of
        // JSONObject.
        UnityPlayer.UnitySendMessage(gameObject, method, new JSONObject(reply).toString());
    }
}
