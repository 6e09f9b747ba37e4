/*
 * Declares Retrofit endpoints to create and update groups, to list or count the groups a member
 * belongs to, and to remove a member from a group. Each method returns an unstarted Call.
 */
package co.torveza.nineloop.service;

import co.torveza.nineloop.domain.EmbeddedObject;
import co.torveza.nineloop.domain.Group;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GroupService {
    @POST("/group")
    Call<Group> group(@Body Group group);

    @PUT("/group/{groupUid}")
    Call<Group> group(@Path("groupUid") Integer groupUid, @Body Group group);

    /**
     * The result is wrapped in EmbeddedObject, which EmbeddedListRetrofitCallback can unwrap.
     */
    @GET("/group/search/findByMemberEntitiesMemberUid")
    Call<EmbeddedObject<Group>> findByMemberEntitiesMemberUid(@Query("memberUid") String memberUid);

    /**
     * Both values fill one path segment joined by an underscore, so member "m1" and group 5 give
     * /memberGroupRel/m1_5.
     */
    @DELETE("/memberGroupRel/{memberUid}_{groupUid}")
    Call<Void> memberGroupRel(@Path("memberUid") String memberUid, @Path("groupUid") Integer groupUid);

    @GET("/group/search/countByMemberEntitiesMemberUid")
    Call<Integer> countByMemberEntitiesMemberUid(@Query("memberUid") String memberUid);
}
