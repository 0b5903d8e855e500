/*
 * Test helpers that drive the app's background tasks from the Robolectric main looper and read
 * back what a card shows. Tasks run in start order, so each helper queues a task of its own: an
 * empty one marks when earlier work is done, and a blocking one holds later work until its latch
 * opens. startForumServer rewrites the forum URL in the app's settings, so it must run before a
 * screen starts loading. rows and row read a card view as CardViewNative builds it, with the
 * header first and then one child per row.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nigerian.gospel.music.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.task.BackgroundTask;

import forumserver.ForumServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** What a person sees of the cards, the app's background tasks, and the forum server stand-in. */
final class Screens {
    /** Runs the main thread until every task started so far has finished (they run in start order). */
    static void finishTasks() throws InterruptedException {
        // Idling first lets any task that a pending main-thread message would start get queued
        // ahead of the marker task below.
        shadowOf(Looper.getMainLooper()).idle();
        BackgroundTask last = afterTasks(() -> { });
        // Polls at most 1000 times at 10 ms, about 10 s, then goes on even if the marker never
        // finished, so a latch that stays shut doesn't hang the test.
        for (int i = 0; i < 1000 && last.status != BackgroundTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Then what the results started: menus, fade-outs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs action on the tasks' worker thread, after the tasks started so far and before those started later. */
    static BackgroundTask afterTasks(Runnable action) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                action.run();
                return null;
            }
        };
        task.execute();
        return task;
    }

    /** Holds back the tasks started from now on until the returned latch counts down. */
    static CountDownLatch holdTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        afterTasks(() -> {
            try {
                // Blocks the worker, and since tasks run in start order, every task started later
                // waits behind this one.
                gate.await();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        return gate;
    }

    /** Starts the forum server stand-in with its data file and points the app at it. */
    static ForumServer startForumServer() throws IOException {
        // Port 0 lets the system pick a free port; the data file path is relative to the working
        // directory.
        ForumServer server = new ForumServer(0, Path.of("stubs/forumserver/forum.properties"));
        ((ApplicationContext) RuntimeEnvironment.getApplication()).configManager.settings.ForumUrl = "http://localhost:" + server.port();
        return server;
    }

    static String title(Activity activity, int cardId) {
        return ((TextView) activity.findViewById(cardId).findViewById(R.id.card_header_title)).getText().toString();
    }

    /** Each row of a card as its label, and "=value" where it has one. */
    static List<String> rows(Activity activity, int cardId) {
        ViewGroup card = activity.findViewById(cardId);
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip the header, which is the card view's first child.
        for (int i = 1; i < card.getChildCount(); i++) {
            String value = ((TextView) card.getChildAt(i).findViewById(R.id.row_value)).getText().toString();
            rows.add(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText() + (value.isEmpty() ? "" : "=" + value));
        }
        return rows;
    }

    static View row(Activity activity, int cardId, String label) {
        ViewGroup card = activity.findViewById(cardId);
        // label is a whole row string as rows() gives it, such as "Posts=1,484"; an unknown one
        // gives indexOf -1 and so child 0, the header.
        return card.getChildAt(1 + rows(activity, cardId).indexOf(label));
    }
}
