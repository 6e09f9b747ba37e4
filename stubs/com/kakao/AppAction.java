// Stand-in for the Kakao link SDK (not served): what an app button opens.
package com.kakao;

import java.util.List;

public class AppAction {
    final String url;
    final List<AppActionInfo> infos;

    AppAction(String url, List<AppActionInfo> infos) {
        this.url = url;
        this.infos = infos;
    }
}
