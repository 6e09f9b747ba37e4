/*
 * A Lombok data bean with a device uid, a numeric member uid, an FCM token and its update date.
 */
package co.torveza.nineloop.domain;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MemberFcmToken {
  private String deviceUid;
  private Integer memberUid;
  private String fcmToken;
  private Date updateDate;
}
