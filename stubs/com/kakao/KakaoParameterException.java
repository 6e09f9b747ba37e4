// Stand-in for the Kakao link SDK (not served): a link message part that is missing or empty.
package com.kakao;

public class KakaoParameterException extends Exception {
    public KakaoParameterException(String message) {
        super(message);
    }
}
