package co.torveza.nineloop.domain;

import java.util.List;

import lombok.Data;

/**
 * A HAL answer: the list sits under "_embedded".
 */
@Data
public class EmbeddedObject<T> {
  private Embedded<T> _embedded;

  @Data
  public static class Embedded<T> {
    private List<T> list;
  }
}
