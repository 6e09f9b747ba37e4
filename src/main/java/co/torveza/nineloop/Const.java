/*
 * Defines int constants 0, 1 and 2 identifying three fragments.
 */
package co.torveza.nineloop;

public class Const {
    public static final int FRAGMENT_DEAL = 0;
    public static final int FRAGMENT_MANAGE = 1;
    public static final int FRAGMENT_GROUP = 2;
}
