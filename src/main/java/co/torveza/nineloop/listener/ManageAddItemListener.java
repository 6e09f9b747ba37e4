package co.torveza.nineloop.listener;

import co.torveza.nineloop.domain.Account;

/**
 * 항목 리스트에서 account를 추가해야 될 때
 */
public interface ManageAddItemListener {
    /**
     * Receives the newly added account, which ManageFragment then opens for editing.
     */
    void onAdd(Account account);
}
