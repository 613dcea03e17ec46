/*
 * Holds one ad unit's Amazon prebid settings. The prebid fetcher reads them to size its DTB
 * request and to label its tracking calls. All values are set once in the constructor and are only
 * read afterwards.
 */
package com.meldelix.sdk.mobileads.config;

public class AmazonPrebidConfigData {

    private String adPlacementName;
    private String mopubAdUnitId;
    private String amazonUuId;
    private String amazonAppId;
    private int width;
    private int height;

    /**
     * The parameter order puts amazonAppId before amazonUuId, the reverse of the field order.
     * Callers must pass the app id third.
     */
    public AmazonPrebidConfigData(String adPlacementName, String mopubAdUnitId,
                                  String amazonAppId, String amazonUuId, int width, int height) {
        this.adPlacementName = adPlacementName;
        this.mopubAdUnitId = mopubAdUnitId;
        this.amazonUuId = amazonUuId;
        this.amazonAppId = amazonAppId;
        this.width = width;
        this.height = height;
    }


    public String getAdPlacementName() {
        return adPlacementName;
    }

    public String getMopubAdUnitId() {
        return mopubAdUnitId;
    }

    public String getAmazonUuId() {
        return amazonUuId;
    }

    public String getAmazonAppId() {
        return amazonAppId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
