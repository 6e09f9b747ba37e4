// Stand-in for the Kakao link SDK (not served): builds an app button's action.
package com.kakao;

import java.util.ArrayList;
import java.util.List;

public class AppActionBuilder {
    private String url;
    private final List<AppActionInfo> infos = new ArrayList<>();

    public AppActionBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public AppActionBuilder addActionInfo(AppActionInfo info) {
        infos.add(info);
        return this;
    }

    public AppAction build() {
        return new AppAction(url, infos);
    }
}
