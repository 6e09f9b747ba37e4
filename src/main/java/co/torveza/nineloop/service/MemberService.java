/*
 * Declares two member calls: one fetches the member and takes no argument, and the other posts a
 * MemberFcmToken record.
 */
package co.torveza.nineloop.service;

import co.torveza.nineloop.domain.Member;
import co.torveza.nineloop.domain.MemberFcmToken;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface MemberService {
    @GET("/member/getMember")
    Call<Member> getMember();

    @POST("/memberFcmToken")
    Call<MemberFcmToken> memberFcmToken(@Body MemberFcmToken memberFcmToken);
}
