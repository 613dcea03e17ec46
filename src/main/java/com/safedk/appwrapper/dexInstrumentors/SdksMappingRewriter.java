package com.safedk.appwrapper.dexInstrumentors;

import java.util.Collections;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.immutable.value.ImmutableStringEncodedValue;

import belnodor.R.PackageEntry;
import belnodor.R.SdkRegistry;

/**
 * Writes the SDKs found in the app, with their versions, into the runtime's SdksMapping class
 * (static String field sdksJson: a JSON object of SDK package to version).
 */
public class SdksMappingRewriter {
    private final ClassDef classDef;

    public SdksMappingRewriter(ClassDef classDef) {
        this.classDef = classDef;
    }

    public ClassDef rewrite() {
        StringBuilder json = new StringBuilder("{");
        for (Object sdk : SdkRegistry.getInstance().getActiveSdks()) {
            PackageEntry entry = SdkRegistry.getInstance().getSdkInfo((String) sdk);
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('"').append(sdk).append("\":").append(entry.getVersion() == null ? "null" : "\"" + entry.getVersion() + "\"");
        }
        json.append('}');
        return SafeDKRewriter.withStaticValues(classDef, Collections.singletonMap("sdksJson", new ImmutableStringEncodedValue(json.toString())));
    }
}
