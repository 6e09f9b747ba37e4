/*
 * A Lombok data bean for a store: its details, a position in doubles and two lists of images.
 * Image pairs an image uid with its URL. Store itself has only the empty constructor, while Image
 * also has an all-arguments one.
 */
package co.torveza.nineloop.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Store {
  private Integer storeUid;
  private String storeClass;
  private String storeName;
  private Integer storeType;
  private Integer totalSeatCnt;
  private String storeMemo;
  private String storeOpenTime;
  private String storeAddress;
  private double storeLat;
  private double storeLng;
  private Integer delegateImageUid;
  private List<Image> storeImages;
  private List<Image> storeMenuImages;

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Image {
    private Integer imageUid;
    private String imageUrl;
  }
}
