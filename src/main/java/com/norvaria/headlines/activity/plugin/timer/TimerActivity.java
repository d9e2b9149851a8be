/*
 * Lists saved timers from CoupleTimerDb in a swipe-to-delete list, with a floating menu of four
 * buttons. Each button opens TimerDetailsActivity to create a timer of one type code (request 1);
 * tapping a row opens it to edit that timer (request 2). An OK result from either request clears
 * the adapter and reloads it from the database. Swipe-deleting cancels the timer's alarm, removes
 * its row and, for type 100201, restarts the lock screen service. When the activity is destroyed,
 * alarms are scheduled for timers that fall within the next 48 hours.
 */
package com.norvaria.headlines.activity.plugin.timer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.plugin.timer.adapter.TimerAdapter;
import com.norvaria.headlines.activity.plugin.timer.data.CoupleInfo;
import com.norvaria.headlines.activity.plugin.timer.data.CoupleTimerDb;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.ViewUtils;
import com.norvaria.headlines.ztui.swipemenulistview.SwipeMenu;
import com.norvaria.headlines.ztui.swipemenulistview.SwipeMenuCreator;
import com.norvaria.headlines.ztui.swipemenulistview.SwipeMenuItem;
import com.norvaria.headlines.ztui.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class TimerActivity extends BaseActivity implements View.OnClickListener, FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    private Toolbar toolbar;
    private FloatingActionsMenu addMenu;
    private SwipeMenuListView listView;
    private TimerAdapter adapter;
    private View emptyView;
    /**
     * First visible row from the previous scroll callback, used to tell the scroll direction.
     */
    private int lastScrollPosition = 0;
    private CoupleTimerDb timerDao;
    private List<CoupleInfo> timers = new ArrayList<CoupleInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_timer);
        toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        timerDao = new CoupleTimerDb(this.getApplicationContext());
        // Initial list; both the adapter and the row handlers work from the adapter's copy.
        timers = timerDao.loadTimers();

        addMenu = findViewById(R.id.float_plugin_timer_menu_add);
        // Expands the menu only on the first launch; the flag is then saved as false, so later
        // launches start collapsed.
        if(preferences.getBoolean("PLUGIN_TIMER_FIRST", true)){
            addMenu.expand();
            preferences.putBoolean("PLUGIN_TIMER_FIRST", false);
        }
        addMenu.setOnFloatingActionsMenuUpdateListener(this);

        adapter = new TimerAdapter(this);
        adapter.setData(timers);
        listView = findViewById(R.id.recl_plug_timer);
        listView.setAdapter(adapter);
        emptyView = this.findViewById(R.id.rl_no_info);
        TextView noInfoText = this.findViewById(R.id.tv_no_info);
        noInfoText.setText(R.string.no_timer);
        ViewUtils.setTextDrawableTop(this,noInfoText,R.drawable.no_timer);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                buildMenuItem(menu);
            }

            // Red delete button that is 20% of the screen wide, e.g. 216 px on a 1080 px screen.
            private void buildMenuItem(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(TimerActivity.this.getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
                // set item width
                deleteItem.setWidth((int) (0.2 * ScreenInfo.getInstance().screenWidth));
                // set a icon
                deleteItem.setIcon(R.drawable.ad_close);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position indexes the adapter's list, the same one the row was drawn from.
                CoupleInfo info = adapter.getItems().get(position);
                Intent msgIntent = new Intent("com.norvaria.headlines.action.ACTION_TIMER_MESSAGE");
                // Uses the same action as the Intent scheduled in onDestroy, together with the
                // timer's alarmId.
                LockerUtils.cancelAlarm(TimerActivity.this,msgIntent,info.alarmId);
                timerDao.removeTimer(info);
                // 100201 is the couples type code that onClick uses.
                if(info.type == 100201) {
                    LockerUtils.restartLockScreenService(LockerApplication.getInstance());
                }
                adapter.removeItem(position);
                // Shows the empty view as soon as the last row is deleted, without waiting for
                // onResume.
                if(adapter.getCount() == 0){
                    emptyView.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TimerActivity.this, TimerDetailsActivity.class);
                // Request 2 marks an edit of this existing timer.
                intent.putExtra("PLUGIN_TIMER_DATA", adapter.getItems().get(position));
                intent.putExtra("PLUGIN_TIMER_REQUEST", 2);
                startActivityForResult(intent, 2);
                if(addMenu != null) {
                    addMenu.collapse();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Works only while rows are on screen. If the first visible row moves down the
                // list, the menu slides down by its own height; if it moves up, the menu slides
                // back; if it stays the same, nothing changes.
                if (listView.getChildCount() > 0) {
                    if (firstVisibleItem > lastScrollPosition) {// Hide the FAB
                        addMenu.animate().translationY(addMenu.getHeight());
                    } else if (firstVisibleItem < lastScrollPosition){ // Show the FAB
                        addMenu.animate().translationY(0);
                    }
                    lastScrollPosition = firstVisibleItem;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
        FloatingActionButton otherTimerButton = findViewById(R.id.fbtn_plugin_timer_other);
        styleFloatingButton(otherTimerButton);
        FloatingActionButton birthdayTimerButton = findViewById(R.id.fbtn_plugin_timer_birthday);
        styleFloatingButton(birthdayTimerButton);
        FloatingActionButton commemorationTimerButton = findViewById(R.id.fbtn_plugin_timer_commemorationy);
        styleFloatingButton(commemorationTimerButton);
        FloatingActionButton couplesTimerButton = findViewById(R.id.fbtn_plugin_timer_couples);
        styleFloatingButton(couplesTimerButton);
    }

    /**
     * Shared set-up of the four type buttons (their labels are styled by the menu's fab_labelStyle);
     * all of them send their clicks to onClick.
     */
    private void styleFloatingButton(FloatingActionButton button) {
        // The four type buttons all send their clicks here; onClick tells them apart by view id.
        button.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so the empty view also reflects a reload after
        // returning from the details screen.
        if(adapter.getCount() == 0){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(timerDao != null) {
            for (CoupleInfo info : timerDao.getTimers()) {
                long triggerAt = info.time;

                // a birthday that has already passed is moved on to next year
                if (info.type == 100001 && triggerAt < System.currentTimeMillis()) {
                    triggerAt = NetworkUtils.setYear(info.time, NetworkUtils.getYear(System.currentTimeMillis()) + 1);
                }

                // The window is 48 × 3600 × 1000 = 172,800,000 ms from now, measured against the
                // timer's own time, not the reminder time.
                if (System.currentTimeMillis() < triggerAt && triggerAt < (System.currentTimeMillis() + 48 * 3600 * 1000)) {
                    // remind at 8:00 on that day
                    triggerAt = NetworkUtils.setTimeOfDay(triggerAt, 8, 0);
                    // A timer due later today yields today's 8:00. If that hour has already
                    // passed, no alarm is scheduled.
                    if (triggerAt > System.currentTimeMillis()) {
                        Intent msgIntent = new Intent("com.norvaria.headlines.action.ACTION_TIMER_MESSAGE");
                        msgIntent.putExtra("PLUGIN_TIMER_DATA",info);
                        LockerUtils.scheduleAlarm(this, msgIntent,info.alarmId,triggerAt);
                    }
                }
            }
        }
    }

    @Override
    public void onMenuExpanded() {
        if(listView != null) {
            listView.closeMenus();
        }
    }

    @Override
    public void onMenuCollapsed() {
        if(listView != null){
            listView.closeMenus();
        }
    }

    @Override
    public void onClick(View v) {
        // Type codes: 100000 other, 100001 birthday, 100002 commemoration, 100201 couples. The
        // first three share the same title string.
        switch (v.getId()) {
            case R.id.fbtn_plugin_timer_other:
                openTimerDetails(getString(R.string.plugin_timer_other_title), 100000);
                break;
            case R.id.fbtn_plugin_timer_birthday:
                openTimerDetails(getString(R.string.plugin_timer_other_title), 100001);
                break;
            case R.id.fbtn_plugin_timer_commemorationy:
                openTimerDetails(getString(R.string.plugin_timer_other_title), 100002);
                break;
            case R.id.fbtn_plugin_timer_couples:
                // Only one couples timer is allowed; if the list already has one, a toast is shown
                // instead of the details screen.
                if(adapter.hasCouples()){
                    ToastUtils.showToast(this, getString(R.string.plugin_timer_couples_create));
                } else {
                    openTimerDetails(getString(R.string.plugin_timer_couples_title), 100201);
                }
                break;
        }
    }

    /**
     * Starts a new timer with only its title and type set; request 1 marks creation. The menu is
     * collapsed afterwards.
     */
    private void openTimerDetails(String title, int type){
        Intent intent = new Intent(this, TimerDetailsActivity.class);
        CoupleInfo info = new CoupleInfo();
        info.title = title;
        info.type = type;
        intent.putExtra("PLUGIN_TIMER_DATA",info);
        intent.putExtra("PLUGIN_TIMER_REQUEST", 1);
        startActivityForResult(intent, 1);
        addMenu.collapse();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result leaves the list alone. Both request codes reload the whole list
        // instead of patching one row.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 1:
                case 2:
                    adapter.clear();
                    adapter.setData(timerDao.loadTimers());
                    break;
            }
        }
    }
}
