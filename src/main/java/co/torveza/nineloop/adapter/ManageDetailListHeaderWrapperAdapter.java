/*
 * Wraps a RecyclerView adapter with one editable header that shows and edits a single shared
 * Account: store name, transaction date and amount, plus bank account owner, number and bank. Each
 * header edit writes straight into that Account and then calls a second adapter, cast to
 * ManageDetailListAdapter, to recalculate or save through updateAccountBook. The header's popup
 * menu uses the same adapter to clear or replace the groups, loading replacements through
 * ManageService. An account status of 2 makes the header read-only; any other status gets click,
 * focus and editor listeners, and updateAccountStatus raises a status of 0 or below to 1 once the
 * data is complete. Bank account fields are kept in GlobalApplication, not in the Account.
 */
package co.torveza.nineloop.adapter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.R;
import co.torveza.nineloop.domain.Account;
import co.torveza.nineloop.domain.AccountInfo;
import co.torveza.nineloop.service.ManageService;
import co.torveza.nineloop.util.KeyboardUtil;
import co.torveza.nineloop.view.AbstractEditText;

import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManageDetailListHeaderWrapperAdapter extends AbstractHeaderFooterWrapperAdapter<ManageDetailListHeaderWrapperAdapter.HeaderViewHolder, ManageDetailListHeaderWrapperAdapter.FooterViewHolder> {

    /**
     * Uses the default locale's grouping, so 12000 is shown as "12,000" where the locale groups
     * with commas; the amount focus handler strips these commas again before parsing.
     */
    private NumberFormat nf = NumberFormat.getInstance();
    private Activity activity;
    private Account account;
    /**
     * Every use casts this to ManageDetailListAdapter, so the caller must pass that type or the
     * first edit or menu action throws ClassCastException.
     */
    private final RecyclerView.Adapter adapter;
    private View.OnClickListener mOnItemClickListener;
    private View.OnClickListener mOnCloseClickListener;
    private ManageService manageService;
    /**
     * Makes the automatic focus at bind time happen once per adapter instance, so later rebinds do
     * not pull focus or open the keyboard again.
     */
    private boolean isFirstModifyHeader = true;
    /**
     * Written only by the keyboard toggle listener registered in the constructor; read to avoid
     * asking for the keyboard when it is already shown.
     */
    private boolean keyboardIsVisible;
    /**
     * Called with a null view by updateAccountStatus when the status becomes 1, so it must be set
     * before that can happen or a NullPointerException follows.
     */
    private View.OnClickListener onDataChangeListener;
    /**
     * Holds the value last read from GlobalApplication during bind; the header's listeners write
     * new snapshots to GlobalApplication rather than to this field.
     */
    private AccountInfo accountInfo;

    public void setOnDataChangeListener(View.OnClickListener onDataChangeListener) {
        this.onDataChangeListener = onDataChangeListener;
    }


    /**
     * Spinner entries. Index 0 is a placeholder label, and AccountInfo stores the selected
     * position rather than the name, so reordering or inserting entries changes what already-saved
     * positions mean.
     */
    String[] banks = new String[]{"은행명", "국민은행", "기업은행", "농협", "신한은행", "우체국", "SC은행", "KEB 하나은행", "한국씨티", "우리은행", "경남은행", "광주은행", "대구은행", "도이치", "부산은행", "산업은행", "수협", "전북은행", "제주은행", "새마을금고", "케이뱅크", "카카오뱅크"};
    /**
     * Holds the shared AccountInfo and current Account, and also serves as the context for the
     * bank spinner's ArrayAdapter.
     */
    private final GlobalApplication globalApplication;


    /**
     * Caches the views of the manage_detail_header layout so bind can fill them without repeated
     * lookups.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView tranDate;
        private final ImageView ivStamp;
        private final TextView storeClass;
        private final AbstractEditText storeName;
        private final AbstractEditText amt;
        private final TextView decideOffer;
        public View manage_menu_container;
        private final EditText etAccountOwner;
        private final EditText etAccountNum;
        private final Spinner spAccountBanks;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.ivStamp = ((ImageView) itemView.findViewById(R.id.ivStamp));
            this.decideOffer = ((TextView) itemView.findViewById(R.id.decideOffer));
            this.storeClass = (TextView) itemView.findViewById(R.id.storeClass);
            this.storeName = (AbstractEditText) itemView.findViewById(R.id.storeName);
            this.tranDate = (TextView) itemView.findViewById(R.id.tranDate);
            this.amt = (AbstractEditText) itemView.findViewById(R.id.amt);
            this.manage_menu_container = itemView.findViewById(R.id.manage_menu_container);
            this.etAccountOwner = (EditText) itemView.findViewById(R.id.etAccountOwner);
            this.etAccountNum = (EditText) itemView.findViewById(R.id.etAccountNum);
            this.spAccountBanks = (Spinner) itemView.findViewById(R.id.spAccountBanks);
        }

        /**
         * Puts the header in its read-only state: stamp shown, menu hidden, both edit fields out
         * of edit mode, and click listeners removed from the amount, store name and date.
         */
        public void setDecide() {
            this.ivStamp.setVisibility(View.VISIBLE);
            this.manage_menu_container.setVisibility(View.GONE);
            this.amt.setEditMode(false);
            this.storeName.setEditMode(false);
            this.amt.setOnClickListener(null);
            this.storeName.setOnClickListener(null);
            this.tranDate.setOnClickListener(null);
        }
    }

    /**
     * Holds no views; getFooterItemCount reports no footers.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * mWrappedAdapter is the adapter that gets the header, while adapter is the separate list
     * adapter that header edits update; both may be the same object or different ones.
     */
    public ManageDetailListHeaderWrapperAdapter(final GlobalApplication globalApplication, Activity activity, RecyclerView.Adapter mWrappedAdapter, RecyclerView.Adapter adapter, Account account, View.OnClickListener listener, View.OnClickListener closeListener) {
        setAdapter(mWrappedAdapter);
        this.globalApplication = globalApplication;

        this.adapter = adapter;
        this.account = account;
        this.activity = activity;
        // Casts the activity's application context, so the activity must run under
        // GlobalApplication.
        this.manageService = ((GlobalApplication) activity.getApplicationContext()).getManageService();
        this.mOnItemClickListener = listener;
        this.mOnCloseClickListener = closeListener;
        // Registered once for the adapter's lifetime; it keeps keyboardIsVisible in step with the
        // soft keyboard for the click and focus handlers.
        KeyboardUtil.addKeyboardToggleListener(activity, new KeyboardUtil.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                keyboardIsVisible = isVisible;
            }
        });
    }

    @Override
    public int getHeaderItemCount() {
        return 1;   // 1개의 헤더 사용
    }

    @Override
    public int getFooterItemCount() {
        return 0;
    }

    @Override
    public HeaderViewHolder onCreateHeaderItemViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so the RecyclerView can attach the header view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_detail_header, parent, false);
        HeaderViewHolder vh = new HeaderViewHolder(v);
        // The whole header row gets the item listener only when one was given.
        if (mOnItemClickListener != null) {
            vh.itemView.setOnClickListener(mOnItemClickListener);
        }

        return vh;
    }


    @Override
    public FooterViewHolder onCreateFooterItemViewHolder(ViewGroup parent, int viewType) {
        // Returns null; with a footer count of 0 there is nothing to create.
        return null;
    }

    @Override
    public void onBindHeaderItemViewHolder(final HeaderViewHolder holder, int localPosition) {
        holder.storeClass.setText(account.getStoreClass());
        holder.storeName.setText(account.getStoreName());
        String date = DateFormat.format("MM/dd", account.getTransactionDate()).toString();
        // Drops only the month's leading zero, for example "03/07" becomes "3/07"; the day keeps
        // its zero.
        String modiDate = date.split("/")[0].replaceFirst("^0", "") + "/" + date.split("/")[1];
        holder.tranDate.setText(modiDate);
        // The " 원" suffix and commas added here are what the amount focus handler removes when
        // editing starts.
        holder.amt.setText(nf.format(account.getAmt()) + " 원");
        holder.amt.setTextColor(Color.parseColor("#af9889"));

        // A non-null, non-zero dealUid marks a deal-linked account; it shows the offer text here
        // and further down locks the store name and date.
        if (account.getDealUid() != null && account.getDealUid() != 0) {
            holder.decideOffer.setTextColor(Color.parseColor("#af9889"));
            holder.decideOffer.setText(account.getDecideOffer());
        }

        // Wired on every bind, including the read-only case.
        holder.itemView.findViewById(R.id.manage_detail_close).setOnClickListener(mOnCloseClickListener);

        // Status 2 takes the read-only path; every other value, including 0 and 1, is editable.
        if (account.getAccountStatus() == 2) {
            holder.setDecide();
        } else {
            initHeaderViewPopupMenu(holder);
            holder.tranDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar c = Calendar.getInstance();
                    // The picker opens on the stored date, or on today when there is none.
                    if (account.getTransactionDate() != null) c.setTime(account.getTransactionDate());

                    DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // DatePicker months are 0-based, so the value is raised by one for
                            // display and lowered again for Calendar. The picked year, month and
                            // day are set; the time of day stays the current one.
                            ++month;
                            // Shows a zero-padded "MM/dd", for example month index 2 raised to 3
                            // gives "03/07".
                            holder.tranDate.setText((month < 10 ? "0" : "") + month + "/" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                            try {
                                Calendar c = Calendar.getInstance();
                                c.set(Calendar.YEAR, year);
                                c.set(Calendar.MONTH, month - 1);
                                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                account.setTransactionDate(c.getTime());
                            } catch (Exception ex) {
                                account.setTransactionDate(new Date());
                            }
                            ((ManageDetailListAdapter) adapter).updateAccountBook();
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                    dialog.show();

                }
            });


            // Both fields share clickListener, which enables focus, cursor and keyboard on the
            // first tap.
            holder.storeName.setOnClickListener(clickListener);
            holder.amt.setOnClickListener(clickListener);

            // Runs when the store name loses focus: edit mode ends, the text is stored, the book
            // is saved, and only then is the status checked, since that check reads the stored
            // name.
            holder.storeName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    printLog("Focus Entry:", v.getId(), hasFocus);

                    if (!hasFocus) {
                        ((AbstractEditText) v).setEditMode(false);
                        KeyboardUtil.hideKeyboard((EditText) v);
                        account.setStoreName(((TextView) v).getText().toString());
                        ((ManageDetailListAdapter) adapter).updateAccountBook();
                        updateAccountStatus();
                    }
                }
            });
            holder.amt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus the display form is reduced to digits, for example "12,000 원"
                    // becomes "12000"; a plain "0" is cleared so typing starts from an empty
                    // field, and otherwise the cursor moves to the end.
                    if (hasFocus) {
                        ((TextView) v).setText(((TextView) v).getText().toString().replaceAll(",", "").replaceAll(" 원", ""));
                        if (((TextView) v).getText().toString().equals("0")) {
                            ((TextView) v).setText("");
                        } else {
                            ((AbstractEditText) v).setSelection(((AbstractEditText) v).getText().toString().length());
                        }

                        if (!keyboardIsVisible) KeyboardUtil.showKeyboard((EditText) v, false);
                    } else {
                        // On blur, an empty field counts as 0. The digits are then formatted back,
                        // e.g. "12000" becomes "12,000 원", and parsed again with the suffix and
                        // commas removed; an amount that is no int shows and stores 0.
                        if (((TextView) v).getText().toString().equals("")) ((TextView) v).setText("0");
                        try {
                            ((TextView) v).setText(nf.format(Integer.parseInt(((TextView) v).getText().toString())) + " 원");
                        } catch (NumberFormatException e) {
                            ((TextView) v).setText("0 원");
                        }
                        // After parsing, the list adapter recalculates, refreshes the group and
                        // member rows and saves before the status check.
                        KeyboardUtil.hideKeyboard((EditText) v);
                        try {
                            account.setAmt(Integer.valueOf(((TextView) v).getText().toString().replaceAll(" 원", "").replaceAll(",", "")));
                        } catch (Exception e) {
                            account.setAmt(0);
                        }

                        ((ManageDetailListAdapter) adapter).caculateAmt();
                        ((ManageDetailListAdapter) adapter).notifyItemRangeChanged(0, account.getAccountGroups().size() + account.getAccoutMemeberCount());
                        ((ManageDetailListAdapter) adapter).updateAccountBook();
                        // Runs last so the new amount and recalculated data are already in the
                        // Account when completeness is checked.
                        updateAccountStatus();
                    }
                }
            });


            // Both fields use the same editor action handling from KeyboardUtil.
            holder.amt.setOnEditorActionListener(KeyboardUtil.getOnEditorActionListener());
            holder.storeName.setOnEditorActionListener(KeyboardUtil.getOnEditorActionListener());


            // This must come after the date listener above is set, because for deal-linked
            // accounts it removes that listener again.
            if (account.getDealUid() != null && account.getDealUid() != 0) {
                holder.storeName.setEditMode(false);
                holder.tranDate.setOnClickListener(null);
            } else {
                holder.storeClass.setVisibility(View.INVISIBLE);
            }

            EditText focusView = null;

            // Picks the field to focus first: with status 1 the amount if it is null or 0,
            // otherwise the store name if it is empty.
            if (account.getAccountStatus() == 1) {
                if (account.getAmt() == null || account.getAmt() == 0) {
                    focusView = holder.amt;
                }
            } else {
                if (holder.storeName.getText().toString().equals("")) {
                    focusView = holder.storeName;
                }
            }

            if (isFirstModifyHeader && focusView != null) {
                // callOnClick runs clickListener, which makes the field focusable and opens the
                // keyboard; isFirstModifyHeader then stops this from repeating.
                focusView.callOnClick();
                isFirstModifyHeader = false;
            }

            // This local adapter hides the adapter field until the end of the block, so code added
            // below that needs the list adapter must use this.adapter.
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter(globalApplication, android.R.layout.simple_dropdown_item_1line, banks);
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            holder.spAccountBanks.setAdapter(adapter);
            // Restores the saved bank account; with nothing saved the spinner stays on the
            // placeholder at position 0 and the text fields keep what they already hold.
            accountInfo = globalApplication.getAccountInfo();
            if (accountInfo == null) {
                holder.spAccountBanks.setSelection(0);
            } else {
                holder.etAccountOwner.setText(accountInfo.getAccountOwner());
                holder.etAccountNum.setText(accountInfo.getAccountNum());
                holder.spAccountBanks.setSelection(accountInfo.getAccountBank());
            }

            // These three listeners store a snapshot of all three fields: the text fields on both
            // gaining and losing focus, so an edit is saved as soon as focus moves between them,
            // and the spinner on each selection, since it takes no focus when touched.
            holder.etAccountOwner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // A new snapshot is built from all three views each time, so the saved
                    // AccountInfo always reflects their current combined state.
                    AccountInfo temp = new AccountInfo(holder.etAccountOwner.getText().toString(), holder.etAccountNum.getText().toString(), holder.spAccountBanks.getSelectedItemPosition());
                    globalApplication.setAccountInfo(temp);
                }
            });

            holder.etAccountNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    AccountInfo temp = new AccountInfo(holder.etAccountOwner.getText().toString(), holder.etAccountNum.getText().toString(), holder.spAccountBanks.getSelectedItemPosition());
                    globalApplication.setAccountInfo(temp);
                }
            });

            holder.spAccountBanks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AccountInfo temp = new AccountInfo(holder.etAccountOwner.getText().toString(), holder.etAccountNum.getText().toString(), holder.spAccountBanks.getSelectedItemPosition());
                    globalApplication.setAccountInfo(temp);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Builds the popup menu on each tap of the menu button; every action works on the list adapter
     * and the shared Account.
     */
    private void initHeaderViewPopupMenu(final HeaderViewHolder holder) {
        holder.itemView.findViewById(R.id.manage_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(activity, holder.itemView.findViewById(R.id.manage_menu_button));
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.manage_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Call<Account> call;
                        switch (item.getItemId()) {
                            // Clears all rows, then adds one empty group so the list still has a
                            // group to show before saving.
                            case R.id.menu_all_delete:
                                ((ManageDetailListAdapter) adapter).removeAllItem();
                                ((ManageDetailListAdapter) adapter).addGroup(new Account.AccountGroup(null, 0, (short) 0, 0, new ArrayList<>()));
                                adapter.notifyDataSetChanged();
                                ((ManageDetailListAdapter) adapter).updateAccountBook();
                                Toast.makeText(activity, "전체삭제 되었습니다.", Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.menu_previous_load:
                                // Fetches the newest account in the same group with status 2; on
                                // success its groups replace the current ones and the book is
                                // saved.
                                call = manageService.findFirstByGroupUidAndAccountStatusInOrderByTransactionDateDesc(account.getGroupUid(), new Integer[]{2});
                                call.enqueue(new Callback<Account>() {
                                    @Override
                                    public void onResponse(Call<Account> call, Response<Account> response) {
                                        // A 404 means no such account exists and gets its own
                                        // message; any other unsuccessful code falls through to
                                        // the generic error.
                                        if (response.code() == 404) {
                                            Toast.makeText(activity, "최근에 확정된 데이터가 없습니다.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            if (!response.isSuccessful()) {
                                                // The failure handler ignores its arguments, so
                                                // calling it with nulls only shows the error toast.
                                                this.onFailure(null, null);
                                                return;
                                            }
                                            Account a = response.body();
                                            ((ManageDetailListAdapter) adapter).removeAllItem();
                                            account.getAccountGroups().addAll(a.getAccountGroups());
                                            adapter.notifyDataSetChanged();
                                            ((ManageDetailListAdapter) adapter).updateAccountBook();
                                            Toast.makeText(activity, "불러오기가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Account> call, Throwable t) {
                                        Toast.makeText(activity, "에러가 발생했습니다. 관리자에게 문의해주세요.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case R.id.menu_refresh:
                                // Reloads this account by its uid and replaces the current groups
                                // with the server's, then saves, the same way as loading a
                                // previous one.
                                call = manageService.getAccountBook(account.getAccountUid());
                                call.enqueue(new Callback<Account>() {
                                    @Override
                                    public void onResponse(Call<Account> call, Response<Account> response) {
                                        if (!response.isSuccessful()) {
                                            this.onFailure(null, null);
                                            return;
                                        }
                                        Account a = response.body();
                                        ((ManageDetailListAdapter) adapter).removeAllItem();
                                        account.getAccountGroups().addAll(a.getAccountGroups());
                                        adapter.notifyDataSetChanged();
                                        ((ManageDetailListAdapter) adapter).updateAccountBook();
                                        Toast.makeText(activity, "새로고침 되었습니다.", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(Call<Account> call, Throwable t) {
                                        Toast.makeText(activity, "에러가 발생했습니다. 관리자에게 문의해주세요.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                        }
                        // Reports every item as handled, including ids that match no case.
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * If the field already has focus, it only shows the keyboard when it is hidden. Otherwise it
     * enables focus and cursor, puts only the store name into edit mode, and always asks for the
     * keyboard.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            printLog("Click Entry:", v.getId());
            if (v.hasFocus()) {
                if (!keyboardIsVisible) KeyboardUtil.showKeyboard((EditText) v, false);
            } else {
                if (v.getId() == R.id.storeName) {
                    ((AbstractEditText) v).setEditMode(true);
                }
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                ((EditText) v).setCursorVisible(true);
                KeyboardUtil.showKeyboard((EditText) v, false);
            }
        }
    };


    /**
     * Passes null, so the message ends in "hasFocusnull".
     */
    private void printLog(String title, int resId) {
        printLog(title, resId, null);
    }

    private void printLog(String title, int resId, Boolean hasFocus) {
        try {
            // The tag keeps the leading dot, for example ".ManageDetailListHeaderWrapperAdapter".
            // Any exception, such as a Resources.NotFoundException for an id with no resource
            // name, is swallowed so logging cannot break a handler.
            Log.d(this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")), title + activity.getResources().getResourceEntryName(resId) + " hasFocus" + hasFocus);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBindFooterItemViewHolder(FooterViewHolder holder, int localPosition) {
    }


    /**
     * Acts only while the status is 0 or below. It moves to 1 when the amount is above 0, the
     * store name is non-empty and the member count is above 0; for example amount 12000, name "A"
     * and 2 members turn status 0 into 1. In either case the account is then pushed to
     * GlobalApplication, while accounts already at 1 or higher are left untouched.
     */
    public void updateAccountStatus() {
        if (account.getAccountStatus() <= 0) {
            if (account.getAmt() != null && account.getAmt() > 0 && account.getStoreName() != null && account.getStoreName().length() > 0 && account.getAccoutMemeberCount() > 0) {
                account.setAccountStatus((short) 1);
                onDataChangeListener.onClick(null);
            }
            globalApplication.setAccount(account);
        }
    }
}
