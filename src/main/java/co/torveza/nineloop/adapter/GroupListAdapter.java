/*
 * Lists the signed-in member's groups in a RecyclerView and lets the user add a group, delete one
 * or open the editor for the current one. The group service, the member uid and the current group
 * come from GlobalApplication; the uid is read once in the constructor, while the selected group
 * is read again on every bind. refresh loads the member's groups through
 * EmbeddedListRetrofitCallback, and addItem appends the group the server returns. setDelete
 * switches every row between normal and delete styling. In delete mode each non-selected row shows
 * a shaking delete button that asks for confirmation, removes the row locally, then asks the
 * server to drop the member-group relation.
 */
package co.torveza.nineloop.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.R;
import co.torveza.nineloop.dialog.GroupInputDialog;
import co.torveza.nineloop.domain.EmbeddedObject;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.service.GroupService;
import co.torveza.nineloop.util.EmbeddedListRetrofitCallback;

import java.util.ArrayList;

import lombok.Data;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * List of group item adapter
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.ViewHolder> {

    private final GroupService groupService;
    Activity activity;
    ArrayList<Group> groupsArrayList = new ArrayList<Group>();
    /**
     * True while rows are in delete mode; onBindViewHolder uses it both for styling and to
     * withhold the row click listener.
     */
    boolean isDelete = false; // 그룹 삭제 모드
    GlobalApplication globalApplication;
    private View.OnClickListener onClickListener;
    /**
     * Called with a null View after a group has been removed from the list.
     */
    private View.OnClickListener onClickListenerDelete;
    /**
     * Uid of the member whose groups are listed and whose group relation is removed on delete.
     */
    private String memberUid;

    public GroupListAdapter(Activity activity, View.OnClickListener onClickListener,
                            View.OnClickListener clickListener) {
        this.groupService = ((GlobalApplication) activity.getApplicationContext()).getGroupService();
        this.memberUid = ((GlobalApplication) activity.getApplicationContext()).getMemberUid();
        this.activity = activity;
        this.onClickListener = onClickListener;
        this.onClickListenerDelete = clickListener;
        this.globalApplication = (GlobalApplication) activity.getApplicationContext();
    }


    @Override
    public GroupListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.base_group_list, parent, false);
        GroupListAdapter.ViewHolder vh = new GroupListAdapter.ViewHolder(v);

        return vh;
    }

    /**
     * 그룹 삭제 모드를 설정하고 목록을 다시 그린다.
     *
     * @param delete 삭제 모드 여부
     */
    public void setDelete(boolean delete) {
        isDelete = delete;
        // Rebinds every current row so each one picks up the new mode's style and click handling.
        notifyItemRangeChanged(0, groupsArrayList.size());
    }

    @Override
    public void onBindViewHolder(GroupListAdapter.ViewHolder holder, int position) {
        // Comparing this group's uid with each row's uid picks one of the four styles below, and
        // the selected group never gets a delete button.
        Group selectedGroup = ((GlobalApplication) activity.getApplicationContext()).getGroup();
        final Group group = groupsArrayList.get(position);
        holder.itemView.setTag(group);
        // Rows are recycled, so the listener is set or cleared on every bind rather than once in
        // onCreateViewHolder.
        holder.itemView.setOnClickListener(isDelete ? null : onClickListener); // 삭제시 클릭 이벤트 삭제

        // Delete mode, other group: a visible shaking delete button, gray background and text, and
        // no edit button.
        if (isDelete && !selectedGroup.getGroupUid().equals(group.getGroupUid())) {

            holder.flDeleteGroup.setVisibility(View.VISIBLE);
            Animation shake = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.shake);
            holder.flDeleteGroup.startAnimation(shake);

            // 비활성화 스타일 적용
            holder.rlGroupBack.setBackgroundColor(Color.parseColor("#333333"));
            holder.ivToModiGroup.setVisibility(View.GONE);
            holder.tvGroupCate.setTextColor(Color.parseColor("#b2b2b2"));
            holder.tvGroupName.setTextColor(Color.parseColor("#b2b2b2"));

        } else if (isDelete && selectedGroup.getGroupUid().equals(group.getGroupUid())) { // 삭제 모드 시 현재 선택된 그룹 Style 지정

            // 현재 선택된 그룹이므로 흔들기 효과 제외
            holder.rlGroupBack.setBackgroundColor(Color.parseColor("#333333"));
            // Delete mode, selected group: neither the delete nor the edit button, with dark text
            // on the gray background.
            holder.tvGroupCate.setTextColor(Color.parseColor("#ffffff"));
            holder.flDeleteGroup.setVisibility(View.GONE);
            holder.tvGroupCate.setTextColor(Color.parseColor("#414141"));
            holder.tvGroupName.setTextColor(Color.parseColor("#414141"));
            holder.ivToModiGroup.setVisibility(View.GONE);

        } else if (!isDelete && selectedGroup.getGroupUid().equals(group.getGroupUid())) { // 그룹 선택 시 현재 선택된 그룹 Style 지정

            // 현재 선택된 그룹이므로 흔들기 효과 제외
            holder.rlGroupBack.setBackgroundColor(Color.parseColor("#af9889"));
            // Normal mode, selected group: a highlighted background, white text and the edit
            // button.
            holder.tvGroupCate.setTextColor(Color.parseColor("#ffffff"));
            holder.tvGroupName.setTextColor(Color.parseColor("#ffffff"));
            holder.flDeleteGroup.setVisibility(View.GONE);

            // group 수정 버튼 추가
            holder.ivToModiGroup.setVisibility(View.VISIBLE);
            holder.ivToModiGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The editor dialog receives this adapter and the row's group. The button is
                    // hidden in every other branch, so a listener left on a recycled holder cannot
                    // be reached.
                    new GroupInputDialog(activity, GroupListAdapter.this, group).show();
                }
            });

        } else {

            // Normal mode, other groups: gray text on the dark background with no buttons.
            holder.tvGroupCate.setTextColor(Color.parseColor("#b2b2b2"));
            holder.tvGroupName.setTextColor(Color.parseColor("#b2b2b2"));

            // 다른 그룹이므로 버튼 제외
            holder.flDeleteGroup.setVisibility(View.GONE);

            // 비활성화 스타일 지정
            holder.rlGroupBack.setBackgroundColor(Color.parseColor("#333333"));
            holder.ivToModiGroup.setVisibility(View.GONE);
        }

        holder.tvGroupCate.setText(group.getGroupClass());
        holder.tvGroupName.setText(group.getGroupName());

        // 사용자 그룹 삭제 버튼 클릭시
        holder.flDeleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The delete listener is set on every bind but can only be reached while the
                // button is visible in delete mode; answering no just closes the dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                alertDialogBuilder.setMessage("그룹을 삭제하시겠습니까");
                alertDialogBuilder.setPositiveButton("예",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Log.d("targetGroup", " : " + group.getGroupUid());

                                // The position is looked up before removal so the notified index
                                // matches the row that goes away.
                                int pos = groupsArrayList.indexOf(group);
                                groupsArrayList.remove(group);
                                notifyItemRemoved(pos);

                                // The caller's delete listener runs right after the local removal,
                                // before the server request is sent.
                                onClickListenerDelete.onClick(null);



                                // The server request is asynchronous and its result is not
                                // checked. A failure only prints the stack trace, and the row
                                // stays removed from the list.
                                groupService.memberGroupRel(memberUid, group.getGroupUid()).enqueue(new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {

                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        t.printStackTrace();
                                    }
                                });
                            }
                        }).setNegativeButton("아니요", null);

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupsArrayList.size();
    }

    public void addItem(final Group group) {
        // A row is added only after the server answers, and the Group the server returns is stored
        // instead of the argument.
        groupService.group(group).enqueue(new Callback<Group>() {
            @Override
            public void onResponse(Call<Group> call, Response<Group> response) {
                if (response.isSuccessful() && response.body() != null) {
                    groupsArrayList.add(response.body());
                    notifyItemInserted(groupsArrayList.size() - 1);
                } else {
                    // An unsuccessful response or an empty body is routed to onFailure with a null
                    // Throwable, which only shows a retry toast.
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<Group> call, Throwable t) {
                Toast.makeText(activity, "서버와의 통신에 실패하였습니다.\n재시도 해주세요.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Group 를 새로 고침한다.
     */
    public void refresh() {
        Call<EmbeddedObject<Group>> call = groupService.findByMemberEntitiesMemberUid(memberUid);
        // The callback receives the same list instance that getItemCount reads, along with this
        // adapter.
        EmbeddedListRetrofitCallback<Group> callback = new EmbeddedListRetrofitCallback<>(groupsArrayList);
        callback.setAdapter(this);
        call.enqueue(callback);
    }

    /**
     * ViewHolder
     *
     */
    @Data
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvGroupCate;
        TextView tvGroupName;
        FrameLayout flDeleteGroup;
        RelativeLayout rlGroupBack;
        ImageView ivToModiGroup;

        public void setFlDeleteGroup(FrameLayout flDeleteGroup) {
            this.flDeleteGroup = flDeleteGroup;
        }

        public void setIvToModiGroup(ImageView ivToModiGroup) {
            this.ivToModiGroup = ivToModiGroup;
        }

        public void setRlGroupBack(RelativeLayout rlGroupBack) {
            this.rlGroupBack = rlGroupBack;
        }

        public void setTvGroupCate(TextView tvGroupCate) {
            this.tvGroupCate = tvGroupCate;
        }

        public void setTvGroupName(TextView tvGroupName) {
            this.tvGroupName = tvGroupName;
        }

        /**
         * Each view is looked up once per inflated row and reused across later binds.
         */
        public ViewHolder(View v) {
            super(v);
            this.tvGroupCate = (TextView) v.findViewById(R.id.etGroupCate);
            this.tvGroupName = (TextView) v.findViewById(R.id.tvGroupName);
            this.flDeleteGroup = (FrameLayout) v.findViewById(R.id.flDeleteGroup);
            this.rlGroupBack = (RelativeLayout) v.findViewById(R.id.rlGroupBack);
            this.ivToModiGroup = (ImageView) v.findViewById(R.id.ivToModiGroup);
        }
    }
}
