/*
 * Builds MainActivity for members made on the stub server and checks the group bar, the tabs, back
 * handling and the group switcher. Each test logs in with its own phone number and creates its
 * groups first, so the screen loads them at start. The switcher helpers wait until the list's
 * adapter and its laid-out rows agree before any row is searched by group name.
 */
package co.torveza.nineloop;

import static co.torveza.nineloop.TestSupport.app;
import static co.torveza.nineloop.TestSupport.server;
import static co.torveza.nineloop.TestSupport.settle;
import static co.torveza.nineloop.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.domain.Member;
import co.torveza.nineloop.listener.BackPressedListener;

import org.greenrobot.eventbus.CustomEventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, back handling and the group switcher. */
public class MainScreenTest extends AppTest {
    /**
     * Set by each test from logIn and used by the delete check in editingGroups.
     */
    private String memberUid;

    private MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(500);
        return activity;
    }

    private TextView groupBar(MainActivity activity) {
        return activity.findViewById(R.id.tvGroupNameBar);
    }

    private RecyclerView openSwitcher(MainActivity activity, int rows) {
        activity.findViewById(R.id.rlToSwitcher).performClick();
        settle(300);
        RecyclerView list = activity.findViewById(R.id.gvGroupList);
        // Both counts must match, since row() only searches rows that are already laid out as
        // children.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    private View row(RecyclerView list, String groupName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvGroupName);
            if (name != null && groupName.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Throwing AssertionError makes a missing row fail the test and name the group.
        throw new AssertionError("no row " + groupName);
    }

    @Test
    public void mainScreenShowsGroupTabsAndLastPage() throws Exception {
        memberUid = TestSupport.logIn("01010000001");
        TestSupport.createGroup(memberUid, "회사", "개발팀");
        // Stores 1 under key 0 of the last preferences, and the pager then opens on page 1.
        app().getSharedPreferences("last", 0).edit().putInt("0", 1).commit();
        MainActivity activity = main();
        assertEquals("개발팀", groupBar(activity).getText().toString());
        TabLayout tabs = activity.findViewById(R.id.tl9Loop);
        assertEquals("딜 받기", tabs.getTabAt(0).getText().toString());
        assertEquals("1/n 계산", tabs.getTabAt(1).getText().toString());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp9Loop)).getCurrentItem());
    }

    @Test
    public void backPopsThePageListenerThenAsksBeforeLeaving() throws Exception {
        memberUid = TestSupport.logIn("01010000002");
        TestSupport.createGroup(memberUid, "회사", "개발팀");
        MainActivity activity = main();
        boolean[] popped = {false};
        // A listener tied to page 1 is posted on the bus; it should only be called while that page
        // is current.
        CustomEventBus.getDefault().post(new BackPressedListener(1) {
            @Override
            public void onBackPressed() {
                popped[0] = true;
            }
        });
        ((ViewPager) activity.findViewById(R.id.vp9Loop)).setCurrentItem(0);
        activity.onBackPressed();
        assertFalse(popped[0]);
        // On page 0 the listener is skipped, and the first back press only shows the leave
        // warning.
        assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 seconds lets that warning lapse, so the next presses start over.
        Thread.sleep(2100);
        ((ViewPager) activity.findViewById(R.id.vp9Loop)).setCurrentItem(1);
        activity.onBackPressed();
        // On page 1 back goes to the listener. The next press does not finish the activity, and
        // only the one after it does.
        assertTrue(popped[0]);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchingGroupUpdatesTheScreens() throws Exception {
        memberUid = TestSupport.logIn("01010000003");
        TestSupport.createGroup(memberUid, "친구", "동창");
        TestSupport.createGroup(memberUid, "회사", "개발팀");
        MainActivity activity = main();
        // Three rows for two groups: the list shows one row per group plus the row with the add
        // button.
        RecyclerView list = openSwitcher(activity, 3);
        // Only the current group, 개발팀 here, shows the edit icon.
        assertEquals(View.VISIBLE, row(list, "개발팀").findViewById(R.id.ivToModiGroup).getVisibility());
        assertEquals(View.GONE, row(list, "동창").findViewById(R.id.ivToModiGroup).getVisibility());
        row(list, "동창").performClick();
        settle(500);
        assertEquals("동창", groupBar(activity).getText().toString());
        assertEquals("동창", app().getGroup().getGroupName());
        // Picking a row switches the current group, updates the bar and removes the switcher
        // fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.switchFragment));
    }

    @Test
    public void editingGroups() throws Exception {
        memberUid = TestSupport.logIn("01010000004");
        Group other = TestSupport.createGroup(memberUid, "친구", "동창");
        MainActivity activity = main();
        RecyclerView list = openSwitcher(activity, 2);
        TextView edit = activity.findViewById(R.id.tvDeleteGroup);
        edit.performClick();
        // With a single group the edit button only shows a toast.
        assertEquals("그룹이 1개일 때는 편집을 할 수 없습니다", ShadowToast.getTextOfLatestToast());

        // A new group from the row after the last group; a refused one is not added.
        list.getChildAt(1).findViewById(R.id.tvAddGroup).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        ((EditText) refused.findViewById(R.id.etGroupClass)).setText("회사");
        ((EditText) refused.findViewById(R.id.etGroupName)).setText("개발팀");
        // The create request fails, so the list keeps its two rows and the add row is used again.
        server().failNext(500);
        refused.findViewById(R.id.tvGroupDone).performClick();
        waitFor(() -> "서버와의 통신에 실패하였습니다.\n재시도 해주세요.".equals(ShadowToast.getTextOfLatestToast()));
        settle(300);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(1).findViewById(R.id.tvAddGroup).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.etGroupClass)).setText("회사");
        ((EditText) add.findViewById(R.id.etGroupName)).setText("개발팀");
        add.findViewById(R.id.tvGroupDone).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        assertEquals("개발팀", ((TextView) row(list, "개발팀").findViewById(R.id.tvGroupName)).getText().toString());

        // The current group is edited, and the change reaches the bar.
        row(list, "동창").findViewById(R.id.ivToModiGroup).performClick();
        Dialog modify = ShadowDialog.getLatestDialog();
        ((EditText) modify.findViewById(R.id.etGroupName)).setText("고등학교 동창");
        // A refused rename keeps the dialog open and leaves the server's name unchanged; the retry
        // reaches both the server and the bar.
        server().failNext(500);
        modify.findViewById(R.id.tvGroupDone).performClick();
        settle(300);
        assertTrue(modify.isShowing());
        assertEquals("동창", findGroup(other.getGroupUid()).getGroupName());
        modify.findViewById(R.id.tvGroupDone).performClick();
        waitFor(() -> "고등학교 동창".equals(groupBar(activity).getText().toString()));
        assertEquals("고등학교 동창", server().groups().get(server().groups().indexOf(findGroup(other.getGroupUid()))).getGroupName());

        // In edit mode another group can be deleted; the current one can't.
        edit.performClick();
        // Edit mode relabels the button and hides the delete control on the current group's row.
        assertEquals("완료", edit.getText().toString());
        settle(300);
        assertEquals(View.GONE, row(list, "고등학교 동창").findViewById(R.id.flDeleteGroup).getVisibility());
        row(list, "개발팀").findViewById(R.id.flDeleteGroup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Group deleted = server().groups().stream().filter(g -> "개발팀".equals(g.getGroupName())).findFirst().get();
        // Deleting a group removes this member from its members on the server; the group itself
        // still exists, as findGroup shows.
        waitFor(() -> !findGroup(deleted.getGroupUid()).getMemberEntities().contains(new Member(memberUid)));
    }

    private Group findGroup(Integer groupUid) {
        // get() throws when no group has this uid, so a missing group fails the test.
        return server().groups().stream().filter(g -> g.getGroupUid().equals(groupUid)).findFirst().get();
    }
}
