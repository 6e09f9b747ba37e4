// Stand-in for the Kakao link SDK (not served): builds an app button's target on one OS.
package com.kakao;

public class AppActionInfoBuilder {
    private final String os;
    private String marketParam;

    private AppActionInfoBuilder(String os) {
        this.os = os;
    }

    public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
        return new AppActionInfoBuilder("android");
    }

    public AppActionInfoBuilder setMarketParam(String marketParam) {
        this.marketParam = marketParam;
        return this;
    }

    public AppActionInfo build() {
        return new AppActionInfo(os, marketParam);
    }
}
