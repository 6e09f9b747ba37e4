/*
 * Declares Retrofit endpoints for deals and their offers. Each method returns an unstarted Call
 * that the caller runs, and Retrofit fills path segments, query parameters and request bodies from
 * the annotated arguments. The two deal overloads differ by arguments: a body alone creates a deal
 * with POST, and an id with a body updates that deal with PUT.
 */
package co.torveza.nineloop.service;

import co.torveza.nineloop.domain.Deal;
import co.torveza.nineloop.domain.DealOffer;
import co.torveza.nineloop.domain.EmbeddedObject;

import java.util.Date;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DealService {
    @GET("/deal/search/findByGroupUidAndDealStatusAndUpdateDateGreaterThan")
    Call<Deal> findByGroupUidAndDealStatusAndUpdateDateGreaterThan(@Query("groupUid") Integer groupUid,
                                                                   @Query("dealStatus") String dealStatus,
                                                                   @Query("updateDate") Date updateDate);

    /**
     * Offers come back wrapped in EmbeddedObject, the shape that EmbeddedListRetrofitCallback
     * unwraps into a list.
     */
    @GET("/deal/{dealUid}/dealOffersByDealUid")
    Call<EmbeddedObject<DealOffer>> dealOffersByDealUid(@Path("dealUid") String dealUid);

    @POST("/dealOffer")
    Call<Void> dealOffer(@Body DealOffer dealOffer);

    @POST("/deal")
    Call<Deal> deal(@Body Deal deal);

    @PUT("/deal/{dealUid}")
    Call<Void> deal(@Path("dealUid") Integer dealUid, @Body Deal deal);
}
