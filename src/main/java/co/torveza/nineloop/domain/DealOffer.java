/*
 * A Lombok data bean pairing a deal uid and a store uid with offer text and the store.
 */
package co.torveza.nineloop.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DealOffer {
  private Integer dealUid;
  private Integer storeUid;
  private String offer;
  private Store storeByStoreUid;
}
