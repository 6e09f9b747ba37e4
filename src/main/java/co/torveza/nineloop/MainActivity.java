/*
 * Hosts the main two-page screen: a lockable pager with a deal page and a manage page, tabs bound
 * to it, a top bar with the current group's name, and an overlay container for the group switcher.
 * It listens on the custom event bus for group changes, tab-title flips, bar visibility requests
 * and back-press handler registration, so fragments steer it through events instead of calling it.
 * Back presses go first to per-screen stacks of handlers and only then to a double-press exit.
 * While pages are swiped it remembers which EditText had focus on each page and brings the
 * keyboard back there, and on destroy it saves the open page so the next start reopens it.
 */
package co.torveza.nineloop;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.fragment.DealFragment;
import co.torveza.nineloop.fragment.ManageFragment;
import co.torveza.nineloop.fragment.SwitchingGroupFragment;
import co.torveza.nineloop.listener.BackPressedListener;
import co.torveza.nineloop.service.GroupService;
import co.torveza.nineloop.util.EventBusClearBackPressedListener;
import co.torveza.nineloop.util.EventBusDealConfirmChange;
import co.torveza.nineloop.util.EventBusViewPagerVisibility;
import co.torveza.nineloop.util.KeyboardUtil;
import co.torveza.nineloop.view.LockableViewPager;

import io.draveza.service.Draveza;

import java.util.Stack;

import org.greenrobot.eventbus.CustomEventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends FragmentActivity implements View.OnClickListener{
    /**
     * Pager for the two main pages; its current item picks the back-press stack and is saved on
     * destroy.
     */
    LockableViewPager viewPager;
    MainPagerAdapter adapter;
    /**
     * Fragments built once in initMain and handed out by index through the adapter.
     */
    Fragment[] arrFragment;
    /**
     * Key in the "last" preferences under which the open page index is written on destroy and read
     * in initMain.
     */
    String SHARED_PREF_CURRENT_PAGE_NUM = String.valueOf(0);

    /**
     * Top bar container, hidden or shown together with the tabs by visibility events.
     */
    RelativeLayout rlMain1;
    /**
     * Static, so the tab loading spinner can be reached without an activity reference; it starts
     * rotating in initMain.
     */
    public static ImageView ivLoadingInTab;
    Animation slideDown, slideUp;
    /**
     * Page index restored from preferences; also the first value of the pager listener's selected
     * page.
     */
    int current_page_num;

    TabLayout tabLayout;
    TextView tvGroupNameBar;
    GlobalApplication globalApplication;
    Group lastGroup;
    GroupService groupService;
    String memberUid;

    private long backKeyPressedTime = 0;
    /**
     * Last focused EditText per page index, written while a page is being swiped away and read
     * when a page is selected to bring the keyboard back.
     */
    public final EditText[] focusedView = {null, null, null};
    /**
     * One LIFO stack of back-press handlers per screen: 0 and 1 for the pager pages, 2 for the
     * group switcher overlay; fragments push onto them through the event bus.
     */
    Stack<BackPressedListener>[] backPressedQueue =  new Stack[]{new Stack<BackPressedListener>(), new Stack<BackPressedListener>(), new Stack<BackPressedListener>()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CustomEventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        globalApplication = (GlobalApplication)getApplicationContext();
        groupService = globalApplication.getGroupService();
        // initMain reads globalApplication and finds views in the layout set just above, so it has
        // to stay after both.
        initMain();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(final Group group){
        // A Group posted on the bus replaces the top bar title with its name.
        tvGroupNameBar.setText(group.getGroupName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusDealConfirmChange(final EventBusDealConfirmChange eventBusDealConfirmChange){

        // Only page 0's title depends on this flag; notifyDataSetChanged makes the tabs, bound by
        // setupWithViewPager, re-read getPageTitle, so the first tab switches between its two
        // titles.
        adapter.confirmDeal = !adapter.confirmDeal;
        adapter.notifyDataSetChanged();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusViewPagerVisibility(final EventBusViewPagerVisibility eventBusViewPagerVisibility){
        //요청된 visibility에 따라 상단 바와 탭을 가리거나 보인다
        switch(eventBusViewPagerVisibility.getVisibility()) {
            case View.INVISIBLE:
                rlMain1.setVisibility(View.INVISIBLE);
                tabLayout.setVisibility(View.INVISIBLE);
                break;
            case View.GONE:
                rlMain1.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                break;
            // Any other value, VISIBLE included, shows both.
            default:
                rlMain1.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                break;

        }
    }

    private void initMain() {

        // getGroup must return a group here, since its name fills the bar a few lines below.
        lastGroup = globalApplication.getGroup();
        memberUid = globalApplication.getMemberUid();
        tvGroupNameBar = (TextView) findViewById(R.id.tvGroupNameBar);
        tvGroupNameBar.setText(lastGroup.getGroupName());
        final SharedPreferences sharedPref = getSharedPreferences("last", Context.MODE_PRIVATE);
        // Page shown at the last destroy, 0 on first run.
        current_page_num = sharedPref.getInt(SHARED_PREF_CURRENT_PAGE_NUM, 0);
        slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        rlMain1 = (RelativeLayout) findViewById(R.id.rlMain1);
        viewPager = (LockableViewPager) findViewById(R.id.vp9Loop);
        tabLayout = (TabLayout) findViewById(R.id.tl9Loop);
        ivLoadingInTab = (ImageView) MainActivity.this.findViewById(R.id.ivLoadingInTab);
        final Animation rotate = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotate);
        // The tab loading spinner starts rotating as soon as the screen is built.
        ivLoadingInTab.startAnimation(rotate);

        arrFragment = new Fragment[2];
        arrFragment[0] = new DealFragment();
        arrFragment[1] = new ManageFragment();
        adapter = new MainPagerAdapter(getSupportFragmentManager(), arrFragment);
        // An offscreen limit equal to the page count keeps both fragments alive while swiping, so
        // their views and focused fields survive.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setAdapter(adapter);
        // Reopens the saved page; ViewPager clamps an index outside the adapter's range.
        viewPager.setCurrentItem(current_page_num);

        // Keeps the soft keyboard hidden when starting on a page other than page 0.
        if ( current_page_num != 0 ){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        viewPager.setOffscreenPageLimit(2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // -1 means no previous scroll frame, so the first frame of a drag only records its
            // offset.
            float prevOffset = -1;
            // Page selected before the current drag; updated in onPageSelected.
            int selectedPosition = current_page_num;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                String entryName = null;
                try {
                    // targetPosition is the page being left: with scroll position p, a growing
                    // offset while p is selected means leaving p, and a shrinking offset while p+1
                    // is selected means leaving p+1. Example: on page 1 dragging back gives p=0
                    // with offsets 0.9 then 0.8, so the target is 1.
                    int targetPosition = -1;
                    if (prevOffset != -1 && positionOffset != 0) {
                        if (prevOffset > positionOffset && selectedPosition == position + 1) {
                            targetPosition = position + 1;
                        } else if (prevOffset < positionOffset && selectedPosition == position) {
                            targetPosition = position;
                        }
                    }
                    // The currently focused view is kept for the leaving page only when it is an
                    // EditText; otherwise that page's slot is emptied.
                    View v = getCurrentFocus();
                    if (v == null) {
                        focusedView[targetPosition] = null;
                    } else if (v instanceof EditText) {
                        focusedView[targetPosition] = (EditText) v;
                    } else {
                        focusedView[targetPosition] = null;
                    }
                    if (v != null) {
                        // Focus on etNumOfGroup is not kept unless the scroll position is 0.
                        if (getCurrentFocus().getId() == R.id.etNumOfGroup && position != 0) {
                            focusedView[targetPosition] = null;
                        }
                        entryName = getResources().getResourceEntryName(v.getId());
                    }
                } catch (Exception e){
                    // Any exception from the block above lands here; the fallback only tries again
                    // to read the focused view's resource name for the log line.
                    try {
                        entryName = getResources().getResourceEntryName(getCurrentFocus().getId());
                    } catch (Exception r){

                    }
                }
                finally {
                    Log.d("onpagescrolled","pos: "+position  +" prevOffset:" + prevOffset  +" posOffset : " + positionOffset + " entryName:"+entryName);
                }
                // Offset 0 means the pager has settled, so the next drag starts without comparing
                // against a stale offset.
                if(positionOffset == 0){
                    prevOffset = -1;
                } else {
                    prevOffset = positionOffset;
                }
            }
            @Override
            public void onPageSelected(int position) {
                // Stored before the next drag so onPageScrolled can tell which page is being left.
                selectedPosition = position;

                Log.d("onpagescrolled", "selected : " +  position +"\t" + focusedView[position] );
                // Hides the keyboard and drops focus from whatever view held it on the old page.
                if(getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    getCurrentFocus().clearFocus();
                }

                // Restores the keyboard on the field saved for the newly selected page: leaving
                // page 0 with an EditText focused and coming back shows the keyboard on that field
                // again.
                if(focusedView[position] != null){
                    KeyboardUtil.showKeyboard(focusedView[position]);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // Tabs take their titles from getPageTitle and follow the pager's current page.
        tabLayout.setupWithViewPager(viewPager);
        Draveza.setViewPager(viewPager);

        // Only the switcher row is wired to onClick.
        findViewById(R.id.rlToSwitcher).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rlToSwitcher:
                openSwitcher();
                break;
        }
    }
    /**
     * Adds the group switcher fragment into R.id.switchFragment with top slide animations for
     * enter, exit and pop; the back-stack entry lets a back press remove it, and
     * commitAllowingStateLoss lets the commit go through even after state is saved. While it is
     * attached, onBackPressed uses stack 2.
     */
    private void openSwitcher() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SwitchingGroupFragment fragment = new SwitchingGroupFragment();
        fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_top, R.anim.anim_slide_out_top,
                R.anim.anim_slide_in_top, R.anim.anim_slide_out_top);
        fragmentTransaction.add(R.id.switchFragment, fragment);
        fragmentTransaction.addToBackStack("SwitchingGroupFragment");
        fragmentTransaction.commitAllowingStateLoss();

        Draveza.setScreen(this, "그룹 스위칭 화면");
    }
    @Override
    protected void onDestroy() {
        // Stops the bus from delivering events to this destroyed activity.
        if (CustomEventBus.getDefault() != null){
            CustomEventBus.getDefault().unregister(this);
        }
        final SharedPreferences sharedPref = getSharedPreferences("last", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saves the open page index for the next initMain to restore.
        editor.putInt(SHARED_PREF_CURRENT_PAGE_NUM, viewPager.getCurrentItem());
        editor.apply();
        editor.commit();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        int currentItem = viewPager.getCurrentItem();

        FragmentManager fm = getSupportFragmentManager();
        // An attached switcher fragment takes over: its handlers live in stack 2, not in the pager
        // page's stack.
        Fragment fragment_switcher = fm.findFragmentById(R.id.switchFragment);
        if ( fragment_switcher !=  null ) {
            currentItem = 2;
        }

        // With no handlers for this screen, leaving takes two presses within 2000 ms: a press at
        // 10,000 ms shows the hint and stores the time; a press at 11,500 ms is not past 12,000,
        // so the activity goes back; one at 12,500 ms would show the hint again.
        if (backPressedQueue[currentItem].isEmpty()){
            if(System.currentTimeMillis() > backKeyPressedTime + 2000) {
                backKeyPressedTime = System.currentTimeMillis();
                Toast.makeText(this,"'뒤로'버튼을 한번 더 누르시면 종료됩니다." , Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
            }
        } else {
            if ( backPressedQueue != null ) {
                // Only the most recently pushed handler runs, and it is removed as it runs, so
                // each registration answers one back press.
                backPressedQueue[currentItem].pop().onBackPressed();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventClearBackPressedListener(final EventBusClearBackPressedListener event) {
        //해당 뷰 페이저 자식들의 백 프레스 큐 초기화(clearCount가 null이면 전부, 값이 있다면 그 개수만큼만 삭제)
        if (event.getClearCount() == null){
            // viewPagerNum must be 0, 1 or 2.
            backPressedQueue[event.getViewPagerNum()].clear();
        } else {
            //지정한 개수만큼 삭제
            for(int i=0; i<event.getClearCount(); i++){
                // clearCount must not exceed the stack size, as Stack.pop throws
                // EmptyStackException on an empty stack; handlers go newest first.
                backPressedQueue[event.getViewPagerNum()].pop();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRegisterBackPressedEvent(final BackPressedListener backPressed) {
        // Pushes on top, so this handler runs before any registered earlier for the same screen;
        // viewPagerNum must be 0, 1 or 2.
        backPressedQueue[backPressed.getViewPagerNum()].add(backPressed);
    }

    /**
     * Serves the prebuilt fragments by index and titles page 0 from confirmDeal, which the bus
     * event toggles.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        Fragment[] arrFragments;
        /**
         * False at start; flipped only by onEventBusDealConfirmChange.
         */
        boolean confirmDeal;

        public MainPagerAdapter(FragmentManager fm, Fragment[] arrFragments ) {
            super(fm);
            confirmDeal = false;
            this.arrFragments = arrFragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            // Positions other than 0 and 1 get an empty title.
            switch (position) {
                case 0:
                    title = confirmDeal ? "예약 현황" : "딜 받기";
                    break;
                case 1:
                    title = "1/n 계산";
                    break;
            }
            return title;
        }
        @Override
        public Fragment getItem(int position) {
            // Returns the instance made in initMain, never a new one.
            return arrFragments[position];
        }
        @Override
        public int getCount() {
            return arrFragments.length;
        }
    }
}
