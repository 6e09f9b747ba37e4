/*
 * A Lombok data bean with a group's uid, class and name plus its member and tag lists. Lombok
 * generates all the accessors.
 */
package co.torveza.nineloop.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Group {
  private Integer groupUid;
  private String groupClass;
  private String groupName;
  private List<Member> memberEntities;
  private List<Tag> tagEntities;
}
