// Stand-in for the Kakao link SDK (not served): builds the link message, a kakaolink:// URI whose
// query holds each part the app adds.
package com.kakao;

import android.net.Uri;

public class KakaoTalkLinkMessageBuilder {
    private final Uri.Builder uri = new Uri.Builder().scheme("kakaolink").authority("send");
    private boolean hasText;

    KakaoTalkLinkMessageBuilder() {
    }

    private static String required(String name, String value) throws KakaoParameterException {
        if (value == null || value.isEmpty()) {
            throw new KakaoParameterException(name + " is empty");
        }
        return value;
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        uri.appendQueryParameter("text", required("text", text));
        hasText = true;
        return this;
    }

    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) throws KakaoParameterException {
        uri.appendQueryParameter("image", required("image", src))
                .appendQueryParameter("image_width", String.valueOf(width))
                .appendQueryParameter("image_height", String.valueOf(height));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws KakaoParameterException {
        uri.appendQueryParameter("weblink_text", required("link text", text))
                .appendQueryParameter("weblink_url", required("link url", url));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String text, AppAction appAction) throws KakaoParameterException {
        uri.appendQueryParameter("appbutton_text", required("button text", text));
        if (appAction.url != null) {
            uri.appendQueryParameter("appbutton_url", appAction.url);
        }
        for (AppActionInfo info : appAction.infos) {
            uri.appendQueryParameter("appbutton_" + info.os + "_market_param", info.marketParam);
        }
        return this;
    }

    public String build() throws KakaoParameterException {
        if (!hasText) {
            throw new KakaoParameterException("the message has no text");
        }
        return uri.build().toString();
    }
}
