/*
 * Shows the current group's settlement accounts in a RecyclerView and opens an editing screen for
 * them. A header wrapper sits around the list adapter. Tapping a row opens the detail fragment for
 * that row's Account. Tapping the header first asks the list adapter to add a blank item, then
 * opens the detail fragment for the account it hands back. Detail fragments are stacked in a child
 * container and share the same list adapter. Between onStart and onStop the fragment listens on
 * the event bus, and it reloads the list when the group or the settlement confirmation changes.
 */
package co.torveza.nineloop.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.R;
import co.torveza.nineloop.adapter.ManageListAdapter;
import co.torveza.nineloop.adapter.ManageListHeaderWrapperAdapter;
import co.torveza.nineloop.domain.Account;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.listener.ManageAddItemListener;
import co.torveza.nineloop.util.EventBusDealConfirmChange;

import io.draveza.service.Draveza;

import org.greenrobot.eventbus.CustomEventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 정산 상세
 * 정산 상세 리스트를 보여주고, 더하기 버튼 또는 항목을 누르면 정산 상세수정창이 나옵니다.
 */
public class ManageFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ManageListAdapter mAdapter;
    private ManageListHeaderWrapperAdapter mWrapperAdapter;
    private GlobalApplication globalApplication;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The clicked row view's tag must hold an Account, or this cast fails.
            showManageDetail(v, (Account)v.getTag());
        }
    };

    private View.OnClickListener headerItemClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // The detail screen opens only when the adapter calls onAdd with the newly added
            // account, not directly on the click.
            mAdapter.addBlankItem(new ManageAddItemListener() {
                @Override
                public void onAdd(Account account) {
                    showManageDetail(v, account);
                }
            });
        }
    };

    // 그룹 변경시 EventBus 동작
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusSwitchGroup(Group group) {
        // Reloads only when the event's group differs from the one the adapter already shows, so
        // re-selecting the same group does not refetch.
        if (!mAdapter.getGroupUid().equals(group.getGroupUid())) {
            mAdapter.refresh(group.getGroupUid().intValue());
        }
    }

    // 정산 확정 변경시 EventBus 동작
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusDealConfirmChange(EventBusDealConfirmChange eventBusDealConfirmChange) {
        // Unlike the group switch, this passes null instead of a group uid.
        mAdapter.refresh(null);
    }

    @Override
    public void onStart() {
        // Registration happens in onStart, which runs after onCreateView has created mAdapter, so
        // the subscriber methods never see a null adapter.
        CustomEventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregistering in onStop means no bus events are handled while the fragment is stopped.
        if (CustomEventBus.getDefault() != null) {
            CustomEventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globalApplication = ((GlobalApplication)getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_manage, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.manage_list);

        // 리사이클러뷰가 콘텐츠의 변화에 의해 사이즈 변화가 없다면 성능적으로 우위라고 한다.
        // 그런데, 컨텐츠 유무에 따른 변화가 있으면 이 설정을 넣지 않아야 한다.
        mRecyclerView.setHasFixedSize(true);

        // 캐시할 아이템 뷰 개수를 10 으로 설정
        mRecyclerView.setItemViewCacheSize(10);

        // 드로월캐시 옵션
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new ManageListAdapter(getActivity(), itemClickListener);
        // The list adapter is wrapped rather than set directly, so the header and its add-item
        // click come from the wrapper.
        mWrapperAdapter = new ManageListHeaderWrapperAdapter(mAdapter, headerItemClickListener);

        // Data is loaded for the application's current group before the wrapper is attached to the
        // RecyclerView.
        mAdapter.refresh(globalApplication.getGroup().getGroupUid());

        mRecyclerView.setAdapter(mWrapperAdapter);

        return view;
    }

    /**
     * Builds a new ManageDetailFragment on every call and gives it the shared list adapter and the
     * chosen account. It is added over flManageFragment in the child fragment manager rather than
     * replacing anything, and it goes on the back stack so Back removes it.
     * commitAllowingStateLoss lets the commit go through even after state has been saved, and the
     * transaction may then be lost on restore.
     */
    private void showManageDetail(View v, Account account) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ManageDetailFragment fragment = new ManageDetailFragment();
        fragment.setManageListAdapter(mAdapter);
        fragment.setAccount(account);
        fragmentTransaction.add(R.id.flManageFragment, fragment);
        fragmentTransaction.addToBackStack("ManageDetailFragment");
        fragmentTransaction.commitAllowingStateLoss();

        // The screen name is recorded after the detail transaction has been committed.
        Draveza.setScreen(getActivity(), "정산 상세 화면");
    }
}
