/*
 * Before each test, connect fills in user, starts dataService with a callback that appends every
 * reply string to replies, and waits for isConnect. The tests then send requests and call
 * awaitReplies. typeOf maps a reply to its request type by looking up the reply's session in
 * dataService.typeMap.
 */
package com.galravio.bysk_jima.service;

import com.galravio.bysk_jima.AppTest;
import com.galravio.bysk_jima.bean.User;
import com.galravio.bysk_jima.bean.Vehicle;
import com.galravio.bysk_jima.interfas.OnDataCallBack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * DataService 对平台替身: 应答按 session 找到请求类型, 粘在一起的应答拆成完整的 JSON
 */
public class DataServiceTest extends AppTest {

    private final List<String> replies = new ArrayList<>();
    private final User user = new User();

    @Before
    public void connect() {
        user.name = "u1";
        user.sid = "t1";
        dataService.start(new OnDataCallBack() {
            @Override
            public void onData(String data) {
                replies.add(data);
            }
        }, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dataService.isConnect;
            }
        });
    }

    @Test
    public void eachReplyReachesTheCallbackAndItsSessionGivesTheRequestType() throws Exception {
        dataService.register(user);
        awaitReplies(1);
        dataService.isRegist = true;    //界面收到注册应答后所做
        // The heartbeat is sent only after the register reply has been counted, so replies 0 and 1
        // answer register and heartbeat in that order.
        dataService.cmdReqHeart(user, "");
        awaitReplies(2);
        assertEquals(Integer.valueOf(DataService.REQUEST_TYPE_REGISTER), typeOf(replies.get(0)));
        assertEquals(Integer.valueOf(DataService.REQUEST_TYPE_HEARTBEAT), typeOf(replies.get(1)));
    }

    @Test
    public void gluedRepliesAreSplitIntoWholeObjects() throws Exception {
        dataService.isRegist = true;
        Vehicle vehicle = new Vehicle();
        vehicle.terminalNo = "T100";
        vehicle.type = "GF-1078";
        dataService.realMediaReq(user, vehicle, 1, 1);    //平台一次写出两条应答
        awaitReplies(2);
        // Status 1 and status 2 tell apart the two replies that arrived in one write.
        assertEquals(1, new JSONObject(replies.get(0)).getInt("status"));
        assertEquals(2, new JSONObject(replies.get(1)).getInt("status"));
        assertEquals(Integer.valueOf(DataService.REQUEST_TYPE_REAL_TIME_VIDEO_OPEN), typeOf(replies.get(1)));

        // Three objects written back to back with no separator must come out as three callbacks,
        // in order, carrying the sessions a, b and c.
        server.pushData("{\"session\":\"a\",\"status\":1}{\"session\":\"b\",\"status\":1}{\"session\":\"c\",\"status\":1}");
        awaitReplies(5);
        assertEquals("abc", new JSONObject(replies.get(2)).getString("session")
                + new JSONObject(replies.get(3)).getString("session") + new JSONObject(replies.get(4)).getString("session"));
    }

    private Integer typeOf(String reply) throws Exception {
        // Gives null when the session is not in typeMap, and null fails the assertEquals against a
        // request type.
        return dataService.typeMap.get(new JSONObject(reply).getString("session"));
    }

    private void awaitReplies(final int count) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies.size() >= count;
            }
        });
        // The wait accepts at least count replies, but this assert demands exactly count, so an
        // extra piece from a wrong split fails the test.
        assertEquals(count, replies.size());
    }
}
