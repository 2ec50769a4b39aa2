/*
 * Checks that inserting a user whose toxID already exists replaces the stored row. Inserts and
 * reads run as one task on the database's executor, and the test waits for that task through a
 * latch.
 */
package com.ixdario.meeting.dao;

import static org.junit.Assert.assertEquals;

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

    /**
     * Queues a countdown behind the earlier tasks and waits up to ten seconds. It counts on the
     * executor running tasks in order, and a timeout fails the test instead of hanging it.
     */
    private static void await(AbstractDatabase db) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        db.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("database tasks did not finish");
        }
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
        // The task cannot assign locals, so it passes its reads out through this array; both reads
        // happen before the delete.
        Object[] result = new Object[2];

        db.execute(() -> {
            dao.insertAll(first);
            dao.insertAll(second);
            result[0] = dao.getAll();
            result[1] = dao.getFrequentUser();
            dao.delete(second);
        });
        await(db);

        // Only F00D rows count, since the shared database may hold other users.
        List<User> all = ((List<User>) result[0]).stream().filter(u -> u.toxID.equals("F00D")).collect(Collectors.toList());
        assertEquals(1, all.size());
        assertEquals("new", all.get(0).name);
        assertEquals(1, all.get(0).devType);
        assertEquals(1, ((List<User>) result[1]).stream().filter(u -> u.toxID.equals("F00D")).count());
    }
}
