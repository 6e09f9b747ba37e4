/*
 * A Lombok data bean that carries only a member's uid, held as a string.
 */
package co.torveza.nineloop.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Member {
  private String memberUid;
}
