package com.ixdario.meeting.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixdario.meeting.entries.FriendRequest;
import com.ixdario.meeting.entries.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AbstractDatabaseTest {

    private static void await(AbstractDatabase db) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        db.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("database tasks did not finish");
        }
    }

    @Test
    public void friendRequestIsStoredReadBackByToxIdAndDeleted() throws Exception {
        AbstractDatabase db = AbstractDatabase.getInstance(RuntimeEnvironment.getApplication());
        FriendRequestDAO dao = db.friendRequestDAO();
        FriendRequest request = new FriendRequest();
        request.toxID = "A1B2C3";
        request.name = "小明";
        request.remark = "你好";
        request.validPeriod = "7";
        FriendRequest[] read = new FriendRequest[2];

        // Tasks run in the order given, off the main thread: insert, then read, then delete.
        db.execute(() -> dao.insert(request));
        db.execute(() -> read[0] = dao.get("A1B2C3"));
        db.execute(() -> dao.delete(dao.get("A1B2C3")));
        db.execute(() -> read[1] = dao.get("A1B2C3"));
        await(db);

        assertNotNull(read[0]);
        assertEquals("小明", read[0].name);
        assertEquals("你好", read[0].remark);
        assertEquals("7", read[0].validPeriod);
        assertNull(read[1]);
        // Later calls reach the same database with any context, or none.
        assertEquals(db, AbstractDatabase.getInstance(null));
    }

    @Test
    public void userInsertedTwiceIsReplaced() throws Exception {
        AbstractDatabase db = AbstractDatabase.getInstance(RuntimeEnvironment.getApplication());
        UserDAO dao = db.userDAO();
        User first = new User();
        first.toxID = "F00D";
        first.name = "old";
        User second = new User();
        second.toxID = "F00D";
        second.name = "new";
        second.devType = 1;
        second.isTop = true;
        Object[] result = new Object[2];

        db.execute(() -> {
            dao.insertAll(first);
            dao.insertAll(second);
            result[0] = dao.getAll();
            result[1] = dao.getFrequentUser();
            dao.delete(second);
        });
        await(db);

        List<User> all = ((List<User>) result[0]).stream().filter(u -> u.toxID.equals("F00D")).collect(Collectors.toList());
        assertEquals(1, all.size());
        assertEquals("new", all.get(0).name);
        assertEquals(1, all.get(0).devType);
        assertEquals(1, ((List<User>) result[1]).stream().filter(u -> u.toxID.equals("F00D")).count());
    }
}
