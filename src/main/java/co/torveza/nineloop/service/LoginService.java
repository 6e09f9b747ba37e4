/*
 * Declares the sign-in calls. A form-encoded token request sends the grant type, user name and
 * password with a fixed Basic Authorization header. Two form posts then send an SMS code to a
 * phone and check the code the user enters.
 */
package co.torveza.nineloop.service;

import co.torveza.nineloop.domain.Token;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface LoginService {
    // 로그인 정보로 토큰 발급
    @Headers("Authorization: Basic <CLIENT_CREDENTIALS_PLACEHOLDER>")  // oauth2 기본 값
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<Token> login(@Field("grant_type") String grantType, @Field("username") String username, @Field("password") String password);

    // sms 발송 요청
    @FormUrlEncoded
    @POST("/member/requestSmsAuth")
    Call<Boolean> sendSms(@Field("phone") String phone);

    // sms 값으로 인증
    @FormUrlEncoded
    @POST("/member/checkSmsAuth")
    Call<Boolean> checkSms(@Field("phone") String phone, @Field("authNo") String authNo);
}
