/*
 * Starts the playback screen with a user and a vehicle, and waits until both bound services are
 * ready. It then runs a file search through the data service and expects the screen to move to its
 * second page with a two-item file list. A reply with an unknown session must leave the page where
 * it is, and destroying the screen must unbind every service connection.
 */
package com.galravio.bysk_jima;

import android.content.Intent;
import android.widget.ListView;

import com.galravio.bysk_jima.bean.Search;
import com.galravio.bysk_jima.bean.User;
import com.galravio.bysk_jima.bean.Vehicle;
import com.galravio.bysk_jima.view.CustomViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 回放界面: 带用户和车辆启动, 绑定数据和视频服务, 列出查询应答(类型4)里的文件, 离开时解除绑定
 */
public class PlayBackActivityTest extends AppTest {

    @Test
    public void startedWithUserAndVehicleItBindsTheServicesAndListsTheFilesOfAType4ReplyAndUnbindsWhenDestroyed() {
        User user = new User();
        user.name = "u1";
        user.sid = "tok";
        Vehicle vehicle = new Vehicle();
        vehicle.terminalNo = "T2";
        vehicle.type = "GF-1078";
        vehicle.state = 1;
        vehicle.cameraLine = "[1,2,3,4]";
        // User and vehicle travel as intent extras, so both beans must be Serializable or
        // Parcelable.
        Intent intent = new Intent(app, PlayBackActivity.class).putExtra("userInfo", user).putExtra("vehicleInfo", vehicle);
        ActivityController<PlayBackActivity> controller = Robolectric.buildActivity(PlayBackActivity.class, intent).setup();
        PlayBackActivity activity = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Binding is asynchronous, so the test polls until the data connection is up and
                // the video service's fourth handler slot is filled.
                return dataService.isConnect && videoService.handler[3] != null;
            }
        });

        Search search = new Search();   //界面里没有发查询的地方, 经它绑定的数据服务查询
        search.ChannelSelection = 2;
        search.time = "2024-05-01";
        search.startTime = "08:00";
        search.endTime = "08:15";
        dataService.videoFileSearch(search, vehicle, user);

        final CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.playback_viewpager);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is found by type among the pager's current children; if there are
                // several, the last ListView wins.
                ListView list = null;
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (pager.getChildAt(i) instanceof ListView) {
                        list = (ListView) pager.getChildAt(i);
                    }
                }
                // The search must move the pager to index 1 and fill the list with exactly two
                // files.
                return pager.getCurrentItem() == 1 && list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });

        activity.onData("{\"session\":\"unknown\",\"status\":1}");   //不认识的session: 不处理
        assertEquals(1, pager.getCurrentItem());

        controller.destroy();   //离开界面: 解除两个服务的绑定
        // Any connection still bound after destroy fails the test.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
