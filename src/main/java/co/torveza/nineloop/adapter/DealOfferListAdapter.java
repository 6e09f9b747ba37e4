/*
 * Shows the deal offers stored under one deal in the Firebase Realtime Database as a RecyclerView
 * list, one row per offer with a store-type icon, store class and name, discount text and distance
 * from the user. subscribeDealOffer first calls destory to clear the list and any earlier
 * listener, then attaches a child listener. That listener's add and remove callbacks edit
 * dealOffers and notify the RecyclerView, and added offers also go to the DataChangeListener.
 * onBindViewHolder measures distance from the lat and lng given through the setters, so those
 * should be set before rows bind.
 */
package co.torveza.nineloop.adapter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.torveza.nineloop.R;
import co.torveza.nineloop.domain.DealOffer;
import co.torveza.nineloop.domain.Store;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

import lombok.Data;

/**
 * List of DealOffer item adapter
 */
public class DealOfferListAdapter extends RecyclerView.Adapter<DealOfferListAdapter.ViewHolder> {

    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    Activity activity;
    Context context;
    View.OnClickListener onClickListener;
    DataChangeListener dataChangeListener;

    /**
     * User position used for every row's distance; both stay 0.0 until setLat and setLng are
     * called, and changing them does not rebind existing rows by itself.
     */
    double lat;
    double lng;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * Called with the live dealOffers list itself after each added offer, so the receiver sees
     * later edits made to that same list.
     */
    public static interface DataChangeListener {
        void change(ArrayList<DealOffer> dealOffers);
    }

    /**
     * Current subscription target and its listener; both are null before the first
     * subscribeDealOffer and again after destory.
     */
    private DatabaseReference databaseReference;
    private ChildEventListener childEventListener;
    private Integer dealUid;

    ArrayList<DealOffer> dealOffers = new ArrayList<DealOffer>();


    /**
     * Icons for store types 1 to 20, looked up as storeType - 1, so type 3 gives index 2, which is
     * icon3.
     */
    private int[] iconsImage = {
            R.drawable.icon1,
            R.drawable.icon2,
            R.drawable.icon3,
            R.drawable.icon4,
            R.drawable.icon5,
            R.drawable.icon6,
            R.drawable.icon7,
            R.drawable.icon8,
            R.drawable.icon9,
            R.drawable.icon10,
            R.drawable.icon11,
            R.drawable.icon12,
            R.drawable.icon13,
            R.drawable.icon14,
            R.drawable.icon15,
            R.drawable.icon16,
            R.drawable.icon17,
            R.drawable.icon18,
            R.drawable.icon19,
            R.drawable.icon20
    };

    /**
     * Icons for store types 1001 to 1012, looked up as storeType - 1001, so type 1002 gives index
     * 1, which is icon1002.
     */
    private int[] iconsText = {
            R.drawable.icon1001,
            R.drawable.icon1002,
            R.drawable.icon1003,
            R.drawable.icon1004,
            R.drawable.icon1005,
            R.drawable.icon1006,
            R.drawable.icon1007,
            R.drawable.icon1008,
            R.drawable.icon1009,
            R.drawable.icon1010,
            R.drawable.icon1011,
            R.drawable.icon1012,
    };


    public DealOfferListAdapter(Activity activity, Context context, View.OnClickListener onClickListener, DataChangeListener dataChangeListener) {
        this.activity = activity;
        this.context = context;
        this.onClickListener = onClickListener;
        this.dataChangeListener = dataChangeListener;
    }

    @Override
    public int getItemCount() {
        return dealOffers.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.deal_offer_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // Every row shares one click listener, which finds its DealOffer through the tag set in
        // onBindViewHolder.
        vh.itemView.setOnClickListener(onClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DealOffer dealOffer = dealOffers.get(position);
        Store store = dealOffer.getStoreByStoreUid();
        // The tag holds the bound offer so the shared click listener can tell which row was
        // tapped.
        holder.itemView.setTag(dealOffer);

        // A missing type is written back into the Store object as 1, so the row shows icon1.
        if (store.getStoreType() == null) {
            store.setStoreType(1);
        }

        // Types below 1000 index iconsImage and the rest index iconsText; only types 1 to 20 and
        // 1001 to 1012 fall inside the arrays.
        holder.storeType.setImageResource(store.getStoreType() < 1000 ? iconsImage[store.getStoreType() - 1] : iconsText[store.getStoreType() - 1001]);
        holder.tvStoreCateDO.setText(store.getStoreClass());
        holder.tvStoreNameDO.setText(store.getStoreName());
        holder.tvOfferRateDO.setText(dealOffer.getOffer() +  " 할인");


        Location locationUser = new Location("user");
        locationUser.setLatitude(lat);
        locationUser.setLongitude(lng);

        Location locationStore = new Location("store");
        locationStore.setLatitude(store.getStoreLat());
        locationStore.setLongitude(store.getStoreLng());

        // distanceTo returns meters as a float and the cast drops the fraction, so 152.8 is shown
        // as 152m.
        int distance = (int) locationUser.distanceTo(locationStore);
        holder.tvDistance.setText( distance + "m");
    }


    /**
     * View Holder
     *
     */
    @Data
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView storeType;
        private final TextView tvStoreCateDO;
        private final TextView tvStoreNameDO;
        private final TextView tvOfferRateDO;
        private final TextView tvDistance;

        public ViewHolder(View v) {
            super(v);

            storeType = (ImageView) v.findViewById(R.id.storeType);
            tvStoreCateDO = (TextView) v.findViewById(R.id.tvStoreCateDO);
            tvStoreNameDO = (TextView) v.findViewById(R.id.tvStoreNameDO);
            tvOfferRateDO = (TextView) v.findViewById(R.id.tvOfferRateDO);
            tvDistance = (TextView) v.findViewById(R.id.tvDistance);
        }
    }

    /**
     * 목록을 비우고 Firebase 구독을 해제한다.
     *
     */
    public void destory() {
        // The list is cleared and redrawn even when no subscription is attached.
        dealOffers.clear();
        notifyDataSetChanged();
        // Detaching keeps the old listener from adding rows once a new subscription has started.
        if (childEventListener != null && databaseReference != null) {
            databaseReference.removeEventListener(childEventListener);

            databaseReference = null;
            childEventListener = null;
        }
    }

    public void subscribeDealOffer(Integer dealUid) {

        // 중복 방지 인한 전체 초기화
        destory();

        // 새로 추가
        this.dealUid = dealUid;
        // Listens at /dealOffer/<dealUid>, where each child is read as one DealOffer.
        databaseReference = firebaseDatabase.getReference("/dealOffer").child(String.valueOf(this.dealUid));
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                DealOffer dealOffer  = dataSnapshot.getValue(DealOffer.class);

                // indexOf compares using DealOffer.equals, so an offer equal to one already listed
                // is not added a second time.
                if (dealOffers.indexOf(dealOffer) == -1 ) {

                    dealOffers.add(dealOffer);
                    // The listener is told before the RecyclerView is notified of the insert at
                    // the last position.
                    dataChangeListener.change(dealOffers);
                    notifyItemInserted(dealOffers.size() - 1);

                }
            }

            // Edits and moves of existing children are ignored, so a row keeps the values it had
            // when it was added.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                DealOffer dealOffer  = dataSnapshot.getValue(DealOffer.class);
                // The position is taken before removal so notifyItemRemoved points at the row that
                // disappears.
                int pos = dealOffers.indexOf(dealOffer);

                dealOffers.remove(dealOffer);
                notifyItemRemoved(pos);

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // Firebase first reports every existing child through onChildAdded, then keeps reporting
        // later additions and removals until the listener is removed.
        databaseReference.addChildEventListener(childEventListener);
    }



}
