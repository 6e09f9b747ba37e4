package co.torveza.nineloop.listener;

/**
 * 리스트가 로딩될 때 리스너
 */
public interface EmbeddedListRetrofitListener {
    /**
     * Takes no arguments, so implementers receive no list data through it.
     */
    void onLoad();
}
