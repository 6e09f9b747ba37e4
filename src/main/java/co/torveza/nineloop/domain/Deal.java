/*
 * A Lombok data bean for a deal. @Data generates getters, setters, equals, hashCode and toString,
 * and @NoArgsConstructor adds an empty constructor. Two hand-written constructors each fill a
 * different subset of fields and leave the rest at their defaults.
 */
package co.torveza.nineloop.domain;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * dealStatus: 0 waiting for offers, 1 confirmed with a store, 2 cancelled.
 */
@Data
@NoArgsConstructor
public class Deal {
  private Integer dealUid;
  private String memberUid;
  private Integer groupUid;
  private Integer dealMemberCnt;
  private String arrivalTime;
  /**
   * These are primitive floats, so an unset position reads as 0 rather than null.
   */
  private float memberLat;
  private float memberLng;
  private String groupClass;
  private String groupName;
  private String tags;
  private Integer dealStatus;
  private Integer storeUid;
  private String decideOffer;
  private Store storeByStoreUid;
  private Date createDate;
  private Date updateDate;

  /**
   * Fills the request side: member, group, head count, arrival time, position, group class, name
   * and tags. Status, store, offer and both dates stay null.
   */
  public Deal(Integer dealUid, String memberUid, Integer groupUid, Integer dealMemberCnt, String arrivalTime,
              float memberLat, float memberLng, String groupClass, String groupName, String tags) {
    this.dealUid = dealUid;
    this.memberUid = memberUid;
    this.groupUid = groupUid;
    this.dealMemberCnt = dealMemberCnt;
    this.arrivalTime = arrivalTime;
    this.memberLat = memberLat;
    this.memberLng = memberLng;
    this.groupClass = groupClass;
    this.groupName = groupName;
    this.tags = tags;
  }

  /**
   * Fills the outcome side: status, store uid and chosen offer, with time and group class and
   * name. Member, group uid, count and tags stay null, and both coordinates stay 0.
   */
  public Deal(Integer dealStatus, Integer storeUid, String arrivalTime, String decideOffer, String groupClass,
              String groupName) {
    this.dealStatus = dealStatus;
    this.storeUid = storeUid;
    this.arrivalTime = arrivalTime;
    this.decideOffer = decideOffer;
    this.groupClass = groupClass;
    this.groupName = groupName;
  }
}
