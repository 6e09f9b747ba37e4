/*
 * Declares two OAuth token requests to /oauth/token, each with a fixed Basic Authorization header.
 * getToken sends a user name, password and grant type as form fields, and refreshToken exchanges a
 * refresh token for a new Token.
 */
package co.torveza.nineloop.service;

import co.torveza.nineloop.domain.Token;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface TokenService {
    @Headers("Authorization: Basic <CLIENT_CREDENTIALS_PLACEHOLDER>")   // oauth2 기본 값
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<Token> getToken(@Field("username") String deviceCode, @Field("password") String password, @Field("grant_type") String grantType);

    @Headers("Authorization: Basic <CLIENT_CREDENTIALS_PLACEHOLDER>")
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<Token> refreshToken(@Field("grant_type") String grantType, @Field("refresh_token") String refreshToken);
}
