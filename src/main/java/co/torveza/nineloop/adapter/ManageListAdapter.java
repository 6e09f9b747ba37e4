/*
 * Shows a group's accounts in a RecyclerView and keeps the shared accounts list in step with the
 * server through ManageService. refresh stores the group uid and hands the accounts list and this
 * adapter to an EmbeddedListRetrofitCallback for the find call. addBlankItem posts a new empty
 * account for that group and appends what the server returns. removeItem drops an account locally
 * and then sends its uid to the server. Rows read accounts in list order, so a date header is
 * drawn only where the month and day change from the row above.
 */
package co.torveza.nineloop.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.R;
import co.torveza.nineloop.domain.Account;
import co.torveza.nineloop.domain.EmbeddedObject;
import co.torveza.nineloop.listener.ManageAddItemListener;
import co.torveza.nineloop.service.ManageService;
import co.torveza.nineloop.util.EmbeddedListRetrofitCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManageListAdapter extends RecyclerView.Adapter<ManageListAdapter.ViewHolder> {
	/**
	 * Groups thousands with commas and shows no decimal places: 1234567 becomes "1,234,567".
	 */
	final DecimalFormat formatter = new DecimalFormat("#,###,###");

	private final ManageService manageService;

	private View.OnClickListener onClickListener;

	/**
	 * Stays null until refresh gets a non-null uid; addBlankItem and later refresh calls reuse the
	 * stored value.
	 */
	@Getter private Integer groupUid;

	/**
	 * Shared with the refresh callback, which receives this same list, and changed by addBlankItem
	 * and removeItem; row positions index straight into it.
	 */
	@Getter private List<Account> accounts = new ArrayList<>();

	public ManageListAdapter(Activity context, View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		manageService = ((GlobalApplication)context.getApplicationContext()).getManageService();
	}

	@Data
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View itemView) {
			super(itemView);
			storeClass = (TextView) itemView.findViewById(R.id.storeClass);
			storeName = (TextView) itemView.findViewById(R.id.storeName);
			tranDate = (TextView) itemView.findViewById(R.id.tranDate);
			amt = (TextView) itemView.findViewById(R.id.amt);
			decideOffer = (TextView) itemView.findViewById(R.id.decideOffer);
			ivStampList = (ImageView) itemView.findViewById(R.id.ivStampList);
			llManageDate = (LinearLayout) itemView.findViewById(R.id.llManageDate);
		}

		TextView storeClass;
		TextView storeName;
		TextView tranDate;
		TextView amt;
		TextView decideOffer;
		ImageView ivStampList;
		LinearLayout llManageDate;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_item, parent, false);
		ViewHolder vh = new ViewHolder(v);
		// Every row uses the one click listener given to the constructor; onBindViewHolder tags
		// each row view with its Account so the listener can tell rows apart.
		v.setOnClickListener(onClickListener);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Account account = this.accounts.get(position);
		holder.itemView.setTag(account);

		holder.storeClass.setText(account.getStoreClass());
		holder.storeName.setText(account.getStoreName());
		// The first row always shows its date header; later rows show it only when their month and
		// day differ from the previous row's, and the year is not compared.
		if(position == 0) {
			holder.llManageDate.setVisibility(View.VISIBLE);
			String date = DateFormat.format("MM/dd", account.getTransactionDate()).toString();
			// Strips a leading zero from the month only: "03/07" becomes "3/07".
			String modiDate = date.split("/")[0].replaceFirst("^0", "") + "/" + date.split("/")[1];
			holder.tranDate.setText(modiDate);
		} else {
			if(DateFormat.format("MM/dd", account.getTransactionDate()).equals(DateFormat.format("MM/dd", this.accounts.get(position - 1).getTransactionDate()))) {
				holder.llManageDate.setVisibility(View.GONE);
			} else {
				holder.llManageDate.setVisibility(View.VISIBLE);
				String date = DateFormat.format("MM/dd", account.getTransactionDate()).toString();
				String modiDate = date.split("/")[0].replaceFirst("^0", "") + "/" + date.split("/")[1];
				holder.tranDate.setText(modiDate);
			}
		}
		holder.amt.setText(formatter.format(account.getAmt()) + " 원");

		// The offer text shows only for a non-null, positive deal uid; INVISIBLE, unlike GONE,
		// keeps its space so rows line up.
		if(account.getDealUid()!=null && account.getDealUid() > 0 ) {
			holder.decideOffer.setText(account.getDecideOffer());
			holder.decideOffer.setVisibility(View.VISIBLE);
		} else {
			holder.decideOffer.setVisibility(View.INVISIBLE);
		}

		// The stamp image shows only for status 2, one of the three statuses refresh requests.
		if( account.getAccountStatus() == 2 ) {
			holder.ivStampList.setVisibility(View.VISIBLE);
		} else {
			holder.ivStampList.setVisibility(View.GONE);
		}

		holder.amt.setTextColor(Color.parseColor("#af9889"));
		holder.decideOffer.setTextColor(Color.parseColor("#af9889"));
	}

	@Override
	public int getItemCount() {
		return this.accounts.size();
	}

	/**
	 * A null argument keeps the uid from the last call, so refresh(null) reloads the same group.
	 */
	public void refresh(Integer groupUid) {
		if (groupUid != null) {
			this.groupUid = groupUid;
		}

		Call<EmbeddedObject<Account>> call = manageService.findByGroupUidAndAccountStatusInOrderByTransactionDateDesc(this.groupUid, new Integer[]{0, 1, 2});
		// The callback gets this adapter's own list and the adapter itself, so the response is
		// applied to the list this adapter reads.
		EmbeddedListRetrofitCallback<Account> callback = new EmbeddedListRetrofitCallback<>(this.accounts);
		callback.setAdapter(this);
		call.enqueue(callback);
	}

	public void addBlankItem(final ManageAddItemListener manageAddItemListener) {

		Account account = new Account(groupUid, "", "", 0, new Date());
		account.getAccountGroups().add(new Account.AccountGroup(null, 0, (short) 0, 0, new ArrayList()));
		Call<Account> call = manageService.accountBook(account);
		call.enqueue(new Callback<Account>() {
			@Override
			public void onResponse(Call<Account> call, Response<Account> response) {
				// Only a successful reply reaches the listener and the list, the listener first;
				// failures are ignored, and the list is not touched until the server answers.
				if (response.isSuccessful()) {
					manageAddItemListener.onAdd(response.body());
					accounts.add(response.body());
				}
			}

			@Override
			public void onFailure(Call<Account> call, Throwable t) {

			}
		});
	}

    /**
     * Removes the account and returns the position it had.
     */
    public int removeItem(Account account) {
        // The index is taken before removal so the caller can act on that position; it is -1 when
        // indexOf finds no equal Account in the list.
        int rtn = this.accounts.indexOf(account);
		this.accounts.remove(account);

        // The row leaves the list before this call is queued, and both outcomes of the call are
        // ignored, so the local removal stands whatever the server replies.
        Call<Void> call = manageService.accountBook(account.getAccountUid());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });

        return rtn;
    }
}
