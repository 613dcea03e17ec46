/*
 * Starts the MoPub SDK when it is on the class path and keeps its consent state in line with
 * PrivacyConsent, reaching every MoPub type through reflection so nothing here links against MoPub
 * directly. initialize builds an SdkConfiguration through its Builder and calls
 * MoPub.initializeSdk with a dynamic-proxy listener. It then registers a local broadcast receiver
 * for consent changes. Both the listener's finish callback and each consent broadcast run
 * updateConsent, which grants or revokes consent on MoPub's personal info manager. One shared
 * instance holds the delegate that is told when initialization finishes.
 */
package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class MeldelixMoPubMediator {
    private static final String LOG_TAG = "MeldelixMoPubMediator";
    private static final MeldelixMoPubMediator INSTANCE = new MeldelixMoPubMediator();

    /**
     * Integer codes passed to MoPubLog.LogLevel.valueOf(int) through getMopubLogLevel.
     */
    private static final int MOPUB_LOG_LEVEL_INFO = 30; // MoPubLog.LogLevel.INFO
    private static final int MOPUB_LOG_LEVEL_DEBUG = 20; // MoPubLog.LogLevel.DEBUG
    private static final int MOPUB_LOG_LEVEL_NONE = 70; // MoPubLog.LogLevel.NONE
    /**
     * Used when initialize receives a null ad unit id.
     */
    private static final String DEFAULT_INIT_AD_UNIT_ID = "e56dda789df9468c9698e11d24f5ebe9";

    private Object mSdkInitializationListenerProxy;
    /**
     * Read when MoPub reports that initialization finished, not when initialize runs, so a later
     * initialize call changes which delegate is notified.
     */
    private AdsDelegate mDelegate;

    static MeldelixMoPubMediator getInstance(){
       return INSTANCE;
    }

    void initialize(Context context, String adUnitId, AdsDelegate delegate, boolean isDebug) {
        // Without MoPub on the class path nothing happens, and the consent receiver is not
        // registered either.
        Class<?> mopubClass = getMoPubClass();
        if (mopubClass == null) {
            return;
        }

        try {
            String adUnitIdToUse = adUnitId;
            if (adUnitIdToUse == null) {
                adUnitIdToUse = DEFAULT_INIT_AD_UNIT_ID;
            }

            Class<?> sdkConfigurationBuilderClass = Class.forName("com.mopub.common.SdkConfiguration$Builder");
            Constructor<?> sdkConfigurationBuilderConstructor = sdkConfigurationBuilderClass.getConstructor(String.class);
            Object sdkConfigurationBuilder = sdkConfigurationBuilderConstructor.newInstance(adUnitIdToUse);

            Class<?> logLevelEnum = Class.forName("com.mopub.common.logging.MoPubLog$LogLevel");
            Method valueOfMethod = logLevelEnum.getMethod("valueOf", int.class);
            // valueOf is static, so the receiver argument is ignored; isDebug true yields code 20,
            // false yields 30.
            Object logLevelObj = valueOfMethod.invoke(logLevelEnum, getMopubLogLevel(isDebug));

            Method withLogLevelMethod = sdkConfigurationBuilderClass.getMethod("withLogLevel", logLevelEnum);
            // The return value is discarded and the same builder object is carried on.
            withLogLevelMethod.invoke(sdkConfigurationBuilder, logLevelObj);

            // The builder returned by the settings manager is the one built below.
            sdkConfigurationBuilder = MeldelixMediationSettingsManager.getInstance().addAdMobConsentToMoPubConfiguration(sdkConfigurationBuilderClass,
                    sdkConfigurationBuilder);

            Method buildMethod = sdkConfigurationBuilderClass.getMethod("build");
            Object sdkConfiguration = buildMethod.invoke(sdkConfigurationBuilder);

            mDelegate = delegate;

            Class<?> sdkInitializationListenerInterface = Class.forName("com.mopub.common.SdkInitializationListener");

            // The proxy only reacts to onInitializationFinished, where it syncs consent and then
            // tells the delegate; every call, that one included, returns null.
            mSdkInitializationListenerProxy = Proxy.newProxyInstance(sdkInitializationListenerInterface.getClassLoader(),
                    new Class<?>[] {
                    sdkInitializationListenerInterface
            }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    final String methodName = method.getName();
                    if (methodName.equals("onInitializationFinished")) {
                        updateConsent();

                        if (mDelegate != null) {
                            mDelegate.mediatorSdkInitializationFinished("mopub", "Initialization has been finished!");
                        }

                        AdLog.i(LOG_TAG, "MoPub SDK initialized.");
                    }

                    return null;
                }
            });

            // getMethod needs the exact parameter types, so the configuration's type is taken from
            // the runtime class of the built object.
            Method initializeSDKMethod = mopubClass.getMethod("initializeSdk", Context.class, sdkConfiguration.getClass(),
                    sdkInitializationListenerInterface);
            initializeSDKMethod.invoke(mopubClass, context, sdkConfiguration, mSdkInitializationListenerProxy);
        } catch (ClassNotFoundException e) {
            // A missing MoPub class returns before the receiver below is registered; the other
            // reflective failures are only logged, and registration still happens.
            return;
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to create SdkConfiguration$Builder: " + e.getMessage());
            }
        }

        // Each consent-change broadcast sent through LocalBroadcastManager re-applies the current
        // status to MoPub.
        BroadcastReceiver consentChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConsent();
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.meldelix.ads.consent.changed");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(consentChangedReceiver, intentFilter);
    }

    /**
     * Null signals that MoPub is absent; both initialize and updateConsent check it first.
     */
    static Class<?> getMoPubClass() {
        try {
            return Class.forName("com.mopub.common.MoPub");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void updateConsent() {
        Class<?> mopubClass = getMoPubClass();
        if (mopubClass == null) {
            return;
        }

        try {
            Method getPersonalInformManagerMethod = mopubClass.getMethod("getPersonalInformationManager");

            Class<?> personalInfoManagerClass = Class.forName("com.mopub.common.privacy.PersonalInfoManager");
            // The getter is static, so the class passed as receiver is ignored.
            Object personalInfoManagerObject = getPersonalInformManagerMethod.invoke(mopubClass);

            PrivacyConsent.Status status = PrivacyConsent.getInstance().getStatus();
            // Only Status.Yes grants; every other status revokes consent.
            String methodName = (status == PrivacyConsent.Status.Yes) ? "grantConsent" : "revokeConsent";
            Method setConsentMethod = personalInfoManagerClass.getMethod(methodName);
            setConsentMethod.invoke(personalInfoManagerObject);
        } catch (NoSuchMethodException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to get method: " + e.getMessage());
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to executed method: " + e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to get class: " + e.getMessage());
            }
        }
    }

    private int getMopubLogLevel(boolean isDebug) {
        return isDebug ? MOPUB_LOG_LEVEL_DEBUG : MOPUB_LOG_LEVEL_INFO;
    }
}
