package co.torveza.nineloop.domain;

/**
 * A map pin's balloon content.
 */
public class Item {
  public String title;
}
