// Stand-in for the Kakao link SDK (not served): sending hands the built message to KakaoTalk with
// an intent.
package com.kakao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoLink {
    public static final String KAKAOTALK_PACKAGE = "com.kakao.talk";

    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        if (context == null) {
            throw new KakaoParameterException("context is null");
        }
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    public void sendMessage(String linkMessage, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(linkMessage));
        intent.setPackage(KAKAOTALK_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
