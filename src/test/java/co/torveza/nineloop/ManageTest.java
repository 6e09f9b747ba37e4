/*
 * Drives MainActivity's 1/n page under Robolectric against the test server reached through
 * TestSupport. Each test starts from a member with one group, seeds entries with entry(), opens
 * the activity with main(), and then works the views the way a member would. It checks both what
 * the views show and what saved() finds stored on the server. waitFor polls until the asynchronous
 * loads and saves have landed. The tall-screen qualifier lets more rows be laid out as
 * RecyclerView children, which list(), detailList() and memberRows() can only reach while they are
 * on screen.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.torveza.nineloop.adapter.ManageListHeaderWrapperAdapter;
import co.torveza.nineloop.domain.Account;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.fragment.ManageDetailFragment;
import co.torveza.nineloop.fragment.ManageFragment;
import co.torveza.nineloop.util.EventBusDealConfirmChange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 1/n page: the entry list, the entry detail, the menu, confirm and share. */
@Config(qualifiers = "w400dp-h1600dp")
public class ManageTest extends AppTest {
    /**
     * Set fresh in logIn before each test, and passed to entry() for seeding and to the
     * server-side filters.
     */
    private Group group;
    private MainActivity activity;

    /**
     * Runs before every test, so each one starts logged in with its own group. The "last"
     * preference is written before main() builds the activity, so it is already there when the
     * activity starts.
     */
    @Before
    public void logIn() throws Exception {
        group = TestSupport.newMemberWithGroup();
        app().getSharedPreferences("last", 0).edit().putInt("0", 1).commit();
    }

    private void main() {
        // setup() takes the activity through create, start and resume, and settle(500) runs before
        // any view is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(500);
    }

    /**
     * Moves the current moment back by whole days and keeps the clock time, so daysAgo(0) is now.
     * Calendar.add rolls over month ends, so 2 days back from the 1st lands in the previous month.
     */
    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /**
     * Seeds one entry on the server and returns the server's copy, whose uid saved() later matches
     * on. decideOffer is set to "20%" only when a deal uid is given; otherwise it stays null. The
     * body is Retrofit's parsed response.
     */
    private Account entry(Group group, String storeName, int amt, Date date, int status, Integer dealUid) throws Exception {
        Account account = new Account(group.getGroupUid(), "식당", storeName, amt, date);
        account.setAccountStatus(status);
        account.setDealUid(dealUid);
        account.setDecideOffer(dealUid == null ? null : "20%");
        return app().getManageService().accountBook(account).execute().body();
    }

    /** Opens the 1/n page and the only entry on it. */
    private void openEntry() {
        // Needs exactly one entry on the page: child 0 is the list header, which holds
        // ivAddAccount, and child 1 is the entry. The detail counts as open once it shows three
        // children, before any member is added.
        main();
        RecyclerView list = list();
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        waitFor(() -> detail() != null && detailList().getChildCount() == 3);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.manage_list);
    }

    private ManageDetailFragment detail() {
        // Looks in ManageFragment's child manager at flManageFragment. It returns null when that
        // container holds another fragment or none, which is how the tests check that the detail
        // has closed.
        Fragment fragment = TestSupport.fragment(activity, ManageFragment.class).getChildFragmentManager().findFragmentById(R.id.flManageFragment);
        return fragment instanceof ManageDetailFragment ? (ManageDetailFragment) fragment : null;
    }

    private RecyclerView detailList() {
        // Throws if detail() is null, so callers check detail() first; openEntry relies on &&
        // short-circuiting for this.
        return detail().getView().findViewById(R.id.rvManageDetail);
    }

    private void yes() {
        // Presses the positive button of the most recent AlertDialog and lets the result settle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(200);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The member rows of the detail, by name (the input row has none). */
    private List<View> memberRows() {
        // Picks out the attached rows that have a member-name field, in child order. The last of
        // them is the empty input row, which is why addMember types into rows.get(size - 1) and
        // why three members give four rows.
        List<View> rows = new ArrayList<>();
        RecyclerView list = detailList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.accountMemberName);
            if (name != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** Taps the field, types and leaves it, as a member does. */
    private void type(EditText field, String text) {
        // The click and focus come before setText and the clear comes after it. Code that listens
        // for focus changes then sees the same tap-in, type, tap-out sequence a member makes.
        field.performClick();
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
        settle(200);
    }

    private void addMember(String name) {
        List<View> rows = memberRows();
        type(rows.get(rows.size() - 1).findViewById(R.id.accountMemberName), name);
    }

    private Account saved(Account account) {
        // Linear search of the server's accounts by uid. It returns null when the entry is gone,
        // so chained getters on the result throw in that case.
        return server().accounts().stream().filter(a -> a.getAccountUid().equals(account.getAccountUid())).findFirst().orElse(null);
    }

    @Test
    public void listShowsEntriesNewestFirstWithDateHeadersOffersAndStamps() throws Exception {
        // Three entries in this group and one in another. Only the three show, newest date first,
        // after the header at child 0, which gives four children.
        entry(group, "김밥집", 12000, daysAgo(3), 2, null);
        entry(group, "고깃집", 80000, daysAgo(1), 1, 77);
        entry(group, "카페", 9000, daysAgo(1), 0, null);
        Group other = TestSupport.createGroup(app().getMemberUid(), "친구", "동창");
        entry(other, "분식집", 7000, daysAgo(0), 0, null);
        app().setGroup(group);
        main();
        RecyclerView list = list();
        waitFor(() -> list.getChildCount() == 4);
        View newest = list.getChildAt(1);
        View sameDay = list.getChildAt(2);
        View oldest = list.getChildAt(3);
        assertEquals(View.VISIBLE, newest.findViewById(R.id.llManageDate).getVisibility());
        assertEquals(View.GONE, sameDay.findViewById(R.id.llManageDate).getVisibility());
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.llManageDate).getVisibility());
        // The two entries from one day ago share a date, and their order is not fixed, so the deal
        // row is found by its store name. Only that row carries a deal uid, so only it shows the
        // "20%" offer.
        View deal = text(newest, R.id.storeName).equals("고깃집") ? newest : sameDay;
        assertEquals("20%", text(deal, R.id.decideOffer));
        assertEquals(View.VISIBLE, deal.findViewById(R.id.decideOffer).getVisibility());
        assertEquals("김밥집", text(oldest, R.id.storeName));
        assertEquals("12,000 원", text(oldest, R.id.amt));
        // The stamp shows for the status-2 entry and stays hidden for the others.
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.ivStampList).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.ivStampList).getVisibility());

        // a reload the server refuses keeps the list
        server().failNext(500);
        // A change event with deal uid 0 asks the list to reload. The server fails that reload,
        // and the wrapped adapter must still hold the three earlier items.
        org.greenrobot.eventbus.CustomEventBus.getDefault().post(new EventBusDealConfirmChange(0));
        settle(500);
        assertEquals(3, ((ManageListHeaderWrapperAdapter) list.getAdapter()).getWrappedAdapter().getItemCount());

        // Posting a Group switches the page to it, leaving only that group's single entry after
        // the header.
        org.greenrobot.eventbus.CustomEventBus.getDefault().post(other);
        waitFor(() -> list.getChildCount() == 2 && "분식집".equals(text(list.getChildAt(1), R.id.storeName)));
    }

    @Test
    public void newEntryOpensAndLeavingItUnnamedDropsIt() {
        main();
        RecyclerView list = list();
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.ivAddAccount).performClick();
        waitFor(() -> detail() != null);
        // Total accounts minus those of other groups is this group's count. It is 1 because
        // tapping add creates the entry on the server right away.
        assertEquals(1, server().accounts().size() - server().accounts().stream().filter(a -> a.getGroupUid() != group.getGroupUid()).count());
        // Going back from an entry with no store name asks before dropping it. Confirming closes
        // the detail and deletes the entry on the server.
        activity.onBackPressed();
        assertEquals("상호를 입력하지 않으면 저장되지 않습니다.\n진행 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        assertNull(detail());
        waitFor(() -> server().accounts().stream().noneMatch(a -> a.getGroupUid() == group.getGroupUid()));
    }

    @Test
    public void switchingGroupAsksBeforeDroppingAnUnnamedEntry() throws Exception {
        Group other = TestSupport.createGroup(app().getMemberUid(), "친구", "동창");
        app().setGroup(group);
        main();
        RecyclerView list = list();
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.ivAddAccount).performClick();
        waitFor(() -> detail() != null);
        // The switch waits for the answer: the current group stays the same until yes() is
        // pressed.
        TestSupport.pickGroup(activity, "동창");
        assertEquals("상호를 입력하지 않으면 저장되지 않습니다.\n진행 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(group.getGroupUid(), app().getGroup().getGroupUid());
        yes();
        assertEquals(other.getGroupUid(), app().getGroup().getGroupUid());
        assertNull(detail());
        waitFor(() -> server().accounts().stream().noneMatch(a -> a.getGroupUid() == group.getGroupUid()));
    }

    @Test
    public void detailEditsSplitsAndFixedAmounts() throws Exception {
        // Starts with an empty store name and 0 as the amount, the state a freshly added entry
        // has.
        Account account = entry(group, "", 0, new Date(), 0, null);
        openEntry();
        View header = detailList().getChildAt(0);
        type(header.findViewById(R.id.storeName), "고깃집");
        // Eleven digits do not fit an int, and the field shows "0 원" instead. A valid 30000 is
        // then shown grouped as "30,000 원".
        type(header.findViewById(R.id.amt), "99999999999");
        assertEquals("0 원", text(header, R.id.amt));
        type(header.findViewById(R.id.amt), "30000");
        assertEquals("30,000 원", text(header, R.id.amt));

        // the date picked is the one the server keeps
        header.findViewById(R.id.tranDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar picked = Calendar.getInstance();
        // Picks day 1, or day 2 when today is the 1st, so the picked day always differs from
        // today's. The server's transactionDate is then checked for that day.
        picked.set(Calendar.DAY_OF_MONTH, picked.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        picker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            Calendar kept = Calendar.getInstance();
            kept.setTime(saved(account).getTransactionDate());
            return kept.get(Calendar.DAY_OF_MONTH) == picked.get(Calendar.DAY_OF_MONTH);
        });

        // Three named members plus the input row make four rows. Each member owes 30,000 / 3 =
        // 10,000. Editing also moves the stored status from 0 to 1.
        addMember("철수");
        addMember("영희");
        addMember("민수");
        waitFor(() -> memberRows().size() == 4);
        assertEquals("10,000 원", text(memberRows().get(0), R.id.accountMemberAmt));
        waitFor(() -> saved(account).getAccoutMemeberCount() == 3 && "고깃집".equals(saved(account).getStoreName()));
        assertEquals(30000, (int) saved(account).getAmt());
        assertEquals(1, saved(account).getAccountStatus());

        // rename and delete
        type(memberRows().get(1).findViewById(R.id.accountMemberName), "영희2");
        waitFor(() -> "영희2".equals(saved(account).getAccountGroups().get(0).getAccountMembers().get(1).getMemberName()));
        // Deleting the third member leaves two, so each owes 30,000 / 2 = 15,000.
        memberRows().get(2).findViewById(R.id.deleteChild).performClick();
        settle(200);
        waitFor(() -> memberRows().size() == 3);
        assertEquals("15,000 원", text(memberRows().get(0), R.id.accountMemberAmt));

        // the swipe pin toggles from the row's button
        memberRows().get(0).findViewById(R.id.move_icon_customizer_item).performClick();
        settle(200);
        // A negative horizontal slide means the first member's row was swiped to the left.
        assertTrue(((co.torveza.nineloop.adapter.ManageDetailListAdapter.ChildViewHolder) detailList().getChildViewHolder(memberRows().get(0))).getSwipeItemHorizontalSlideAmount() < 0);

        // a fixed amount moves the member into that amount's group
        memberRows().get(1).findViewById(R.id.fixedAmtInput).performClick();
        Dialog amount = ShadowDialog.getLatestDialog();
        // an amount past the int range is neither added to nor taken
        EditText fixed = amount.findViewById(R.id.fixedAmt);
        // amtBtn2 leaves an eleven-digit value unchanged apart from grouping commas. Confirming it
        // adds no second group on the server.
        fixed.setText("99999999999");
        amount.findViewById(R.id.amtBtn2).performClick();
        assertEquals("99,999,999,999", fixed.getText().toString());
        amount.findViewById(R.id.amtBtn).performClick();
        settle(300);
        assertEquals(1, saved(account).getAccountGroups().size());
        memberRows().get(1).findViewById(R.id.fixedAmtInput).performClick();
        amount = ShadowDialog.getLatestDialog();
        // From the dialog's initial value, amtBtn2 then amtBtn3 give 11,000.
        amount.findViewById(R.id.amtBtn2).performClick();
        amount.findViewById(R.id.amtBtn3).performClick();
        assertEquals("11,000", ((TextView) amount.findViewById(R.id.fixedAmt)).getText().toString());
        amount.findViewById(R.id.amtBtn).performClick();
        settle(300);
        waitFor(() -> saved(account).getAccountGroups().size() == 2);
        Account split = saved(account);
        // The fixed member moves into a new group valued at 11,000. The only member left in group
        // 0 owes the rest: 30,000 − 11,000 = 19,000.
        assertEquals(11000, (int) split.getAccountGroups().get(1).getCalcValue());
        assertEquals("영희2", split.getAccountGroups().get(1).getAccountMembers().get(0).getMemberName());
        assertEquals(19000, (int) split.getAccountGroups().get(0).getAccountMembers().get(0).getAmt());

        // 0 makes the member exempt
        memberRows().get(0).findViewById(R.id.fixedAmtInput).performClick();
        // amtBtn1 sets 0, which puts the member into a third group with calcType 1 and an amount
        // of 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.amtBtn1).performClick();
        settle(300);
        waitFor(() -> saved(account).getAccountGroups().size() == 3);
        assertEquals(1, saved(account).getAccountGroups().get(2).getCalcType());
        assertEquals(0, (int) saved(account).getAccountGroups().get(2).getAccountMembers().get(0).getAmt());
    }

    private void touch(RecyclerView list, int action, float x, float y) {
        // MotionEvent.obtain with down time 0, the current uptime as event time, the given action
        // and point, and no meta state.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void aMemberIsDraggedIntoAnotherGroup() throws Exception {
        // Status 1 with no deal, then a second group with a null value is added and written back
        // through the update call.
        Account account = entry(group, "고깃집", 30000, new Date(), 1, null);
        // a 1/n group may come without a value
        account.getAccountGroups().add(new Account.AccountGroup(account.getAccountUid(), 0, (short) 0, null, new ArrayList<>()));
        app().getManageService().accountBook(account.getAccountUid(), account).execute();
        openEntry();
        addMember("철수");
        addMember("영희");
        // A fixed amount for the second member splits the entry into two groups. settle(500) then
        // lets the new layout finish before row positions are read.
        memberRows().get(1).findViewById(R.id.fixedAmtInput).performClick();
        Dialog amount = ShadowDialog.getLatestDialog();
        amount.findViewById(R.id.amtBtn2).performClick();
        amount.findViewById(R.id.amtBtn).performClick();
        waitFor(() -> saved(account).getAccountGroups().size() == 2);
        settle(500);

        RecyclerView rows = detailList();
        View from = memberRows().get(2);
        View to = memberRows().get(0);
        long stayingId = rows.getChildViewHolder(to).getItemId();
        // The press is made 5 px inside the right edge of the list. It starts at the vertical
        // middle of the row in the second group and ends 2 px below the top of the first member's
        // row, moving up in 10 px steps.
        float x = rows.getWidth() - 5;
        float start = from.getTop() + from.getHeight() / 2f;
        float end = to.getTop() + 2;
        // While a drag runs, its scroll keeps asking for frames: the looper is run only after the drop.
        touch(rows, android.view.MotionEvent.ACTION_DOWN, x, start);
        for (float y = start; y > end; y -= 10) {
            touch(rows, android.view.MotionEvent.ACTION_MOVE, x, y);
        }
        touch(rows, android.view.MotionEvent.ACTION_UP, x, end);
        settle(1000);
        // After the drop, group 0 holds both members, so each owes 30,000 / 2 = 15,000.
        waitFor(() -> saved(account).getAccountGroups().get(0).getAccountMembers().size() == 2);
        assertEquals(15000, (int) saved(account).getAccountGroups().get(0).getAccountMembers().get(0).getAmt());
        // a member keeps its id when another is dropped before it
        assertEquals(stayingId, rows.getChildViewHolder(memberRows().get(1)).getItemId());
    }

    @Test
    public void confirmChangeOfItsDealClosesTheEntry() throws Exception {
        // The entry belongs to deal 1000, and a confirm change for that same uid closes its open
        // detail.
        entry(group, "고깃집", 20000, new Date(), 1, 1000);
        openEntry();
        org.greenrobot.eventbus.CustomEventBus.getDefault().post(new EventBusDealConfirmChange(1000));
        settle(300);
        assertNull(detail());
    }

    private void menu(String title) {
        // Opens the header's popup menu, then searches every window root for a three-item
        // ListView. It clicks the item whose text equals the title and fails with an
        // AssertionError if there is none. getChildAt(i) assumes all three item views are laid
        // out.
        detailList().getChildAt(0).findViewById(R.id.manage_menu_button).performClick();
        settle(200);
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String window : windows.getViewRootNames()) {
            ListView items = findListView(windows.getRootView(window));
            if (items != null && items.getAdapter().getCount() == 3) {
                for (int i = 0; i < items.getAdapter().getCount(); i++) {
                    if (title.equals(items.getAdapter().getItem(i).toString())) {
                        items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                        settle(200);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu " + title);
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void menuDeletesLoadsThePreviousEntryAndRefreshes() throws Exception {
        Account account = entry(group, "술집", 40000, new Date(), 1, null);
        openEntry();
        addMember("철수");
        waitFor(() -> memberRows().size() == 2);

        // Loading a previous split with nothing confirmed in the group only shows a toast.
        menu("이전 정산 불러오기");
        waitFor(() -> "최근에 확정된 데이터가 없습니다.".equals(ShadowToast.getTextOfLatestToast()));

        // A confirmed (status 2) entry from two days ago, with two members owing 5,000 each.
        // Loading it copies both names into the open entry: two member rows plus the input row,
        // and a stored count of 2.
        Account previous = entry(group, "김밥집", 10000, daysAgo(2), 2, null);
        previous.getAccountGroups().add(new Account.AccountGroup(previous.getAccountUid(), 0, (short) 0, 0, new ArrayList<>()));
        previous.getAccountGroups().get(0).getAccountMembers().add(new Account.AccountMember(previous.getAccountUid(), 0, 0, "지난번1", 5000));
        previous.getAccountGroups().get(0).getAccountMembers().add(new Account.AccountMember(previous.getAccountUid(), 0, 1, "지난번2", 5000));
        app().getManageService().accountBook(previous.getAccountUid(), previous).execute();
        menu("이전 정산 불러오기");
        waitFor(() -> "불러오기가 완료되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> memberRows().size() == 3 && saved(account).getAccoutMemeberCount() == 2);
        assertEquals("지난번1", ((EditText) memberRows().get(0).findViewById(R.id.accountMemberName)).getText().toString());

        // Deleting everything leaves only the input row and a stored count of 0.
        menu("전체 삭제");
        assertEquals("전체삭제 되었습니다.", ShadowToast.getTextOfLatestToast());
        waitFor(() -> memberRows().size() == 1 && saved(account).getAccoutMemeberCount() == 0);

        Account changed = saved(account);
        // A member added on the server behind the page's back appears only after the refresh menu
        // item, as a second row.
        changed.getAccountGroups().get(0).getAccountMembers().add(new Account.AccountMember(account.getAccountUid(), 0, 0, "서버에서", 0));
        app().getManageService().accountBook(account.getAccountUid(), changed).execute();
        menu("새로고침");
        waitFor(() -> "새로고침 되었습니다.".equals(ShadowToast.getTextOfLatestToast()) && memberRows().size() == 2);
    }

    @Test
    public void confirmingMakesTheEntryReadOnlyAndSharesTheReceipt() throws Exception {
        Account account = entry(group, "고깃집", 20000, new Date(), 1, null);
        openEntry();
        addMember("철수");
        addMember("영희");
        View header = detailList().getChildAt(0);
        ((Spinner) header.findViewById(R.id.spAccountBanks)).setSelection(1);
        settle(200);
        assertEquals(1, app().getAccountInfo().getAccountBank());
        type(header.findViewById(R.id.etAccountOwner), "홍길동");
        type(header.findViewById(R.id.etAccountNum), "123456");
        assertEquals("홍길동", app().getAccountInfo().getAccountOwner());

        detail().getView().findViewById(R.id.tvConfirmAccount).performClick();
        yes();
        // Confirming saves status 2, the same value the list shows with a stamp. The header then
        // turns read-only and the share icon appears.
        waitFor(() -> saved(account).getAccountStatus() == 2);
        View confirmedHeader = detailList().getChildAt(0);
        assertEquals(View.VISIBLE, confirmedHeader.findViewById(R.id.ivStamp).getVisibility());
        assertFalse(confirmedHeader.findViewById(R.id.storeName).isFocusable());
        assertEquals(View.VISIBLE, detail().getView().findViewById(R.id.ivShare).getVisibility());

        detail().getView().findViewById(R.id.ivShare).performClick();
        // Sharing starts an activity in the messenger package checked below. The receipt text
        // travels as the "text" query parameter of the data URI.
        Intent kakao = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kakao.talk", kakao.getPackage());
        String receipt = Uri.parse(kakao.getDataString()).getQueryParameter("text");
        assertTrue(receipt, receipt.contains("\"개발팀\""));
        assertTrue(receipt, receipt.contains("모임장소 : 고깃집"));
        assertTrue(receipt, receipt.contains("합계 : 20,000원"));
        assertTrue(receipt, receipt.contains("- 은행 : 국민은행"));
        assertTrue(receipt, receipt.contains("- 계좌번호 : 123456"));
        // Two members split 20,000 into 10,000 each, listed in entry order.
        assertTrue(receipt, receipt.contains("철수 : 10,000원\n영희 : 10,000원"));
    }
}
