/*
 * Declares Retrofit endpoints for account book entries and the member and group records linked to
 * them. The three accountBook overloads differ by arguments: a body alone creates an entry with
 * POST, an id with a body updates it with PUT, and an id alone deletes it. Two searches filter a
 * group's entries by a set of statuses, newest transaction first; one returns all matches and the
 * other only the first.
 */
package co.torveza.nineloop.service;

import co.torveza.nineloop.domain.Account;
import co.torveza.nineloop.domain.EmbeddedObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ManageService {
    @POST("/accountBook")
    Call<Account> accountBook(@Body Account account);

    @PUT("/accountBook/{accountUid}")
    Call<Account> accountBook(@Path("accountUid") Integer accountUid, @Body Account account);

    @DELETE("/accountBook/{accountUid}")
    Call<Void> accountBook(@Path("accountUid") Integer accountUid);

    /**
     * Retrofit sends the Integer array as one repeated query parameter per element, so {1, 2}
     * becomes accountStatus=1&accountStatus=2.
     */
    @GET("/accountBook/search/findByGroupUidAndAccountStatusInOrderByTransactionDateDesc")
    Call<EmbeddedObject<Account>> findByGroupUidAndAccountStatusInOrderByTransactionDateDesc(@Query("groupUid") Integer groupUid,
                                                                                             @Query("accountStatus") Integer[] accountStatus);

    @GET("/accountBook/search/findFirstByGroupUidAndAccountStatusInOrderByTransactionDateDesc")
    Call<Account> findFirstByGroupUidAndAccountStatusInOrderByTransactionDateDesc(@Query("groupUid") Integer groupUid,
                                                                                  @Query("accountStatus") Integer[] accountStatus);

    @GET("/accountBook/{accountUid}")
    Call<Account> getAccountBook(@Path("accountUid") Integer accountUid);

    @POST("/accountMember")
    Call<Account.AccountMember> accountMember(@Body Account.AccountMember accountMember);

    /**
     * Both ids share one path segment joined by an underscore, so account 7 with sequence 2 gives
     * /accountGroup/7_2.
     */
    @GET("/accountGroup/{accountUid}_{groupSeq}")
    Call<Account.AccountGroup> accountGroup(@Path("accountUid") Integer accountUid, @Path("groupSeq") Integer groupSeq);

    @POST("/accountGroup")
    Call<Account.AccountGroup> accountGroup(@Body Account.AccountGroup accountGroup);
}
