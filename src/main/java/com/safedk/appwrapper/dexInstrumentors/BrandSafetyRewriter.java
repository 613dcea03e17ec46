package com.safedk.appwrapper.dexInstrumentors;

import java.util.Collections;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.immutable.value.ImmutableStringEncodedValue;

import belnodor.R.SdkRegistry;

/**
 * Writes the ad-network SDKs found in the app into the runtime's BrandSafetyUtils class (static
 * String field adNetworks: the SDK packages joined by ';').
 */
public class BrandSafetyRewriter {
    private final ClassDef classDef;

    public BrandSafetyRewriter(ClassDef classDef) {
        this.classDef = classDef;
    }

    public ClassDef rewrite() {
        StringBuilder networks = new StringBuilder();
        for (Object sdk : SdkRegistry.getInstance().getActiveSdks()) {
            if (SdkRegistry.getInstance().getSdkInfo((String) sdk).isNetworkEntry()) {
                networks.append(networks.length() > 0 ? ";" : "").append(sdk);
            }
        }
        return SafeDKRewriter.withStaticValues(classDef, Collections.singletonMap("adNetworks", new ImmutableStringEncodedValue(networks.toString())));
    }
}
