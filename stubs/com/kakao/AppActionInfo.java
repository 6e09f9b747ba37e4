// Stand-in for the Kakao link SDK (not served): an app button's target on one OS.
package com.kakao;

public class AppActionInfo {
    final String os;
    final String marketParam;

    AppActionInfo(String os, String marketParam) {
        this.os = os;
        this.marketParam = marketParam;
    }
}
