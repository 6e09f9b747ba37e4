/*
 * Collects EventTask items in a shared list and posts them as one JSON body per batch, using a
 * single scheduled sender thread. dispatch appends under the instance lock and calls flush once 20
 * are waiting. start schedules send to run every 10 seconds, and only its first call does this.
 * send takes and clears the queue under the lock, writes the session id, the events and any error
 * table from ErrorReporter, then posts it. It reports a non-2xx code or any exception to
 * ErrorReporter.
 */
package io.draveza.service.main.service.dispatch;

import io.draveza.serializer.core.stream.OutputWriter;
import io.draveza.service.main.capture.ErrorReporter;
import io.draveza.service.main.helper.ConfigHelper;
import io.draveza.service.main.model.ErrorMessage;
import io.draveza.service.main.model.EventTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Queues the SDK's events and sends them to the collector in batches: when BATCH_SIZE are waiting,
 * every FLUSH_SECONDS, and when the app goes to the background. The collector's address is the
 * setting nineloop.collectorUrl.
 */
public class EventDispatcher {
    /**
     * Read once, when the class loads, so setting the system property later has no effect.
     */
    public static final String COLLECTOR_URL = System.getProperty("nineloop.collectorUrl", "https://collector.draveza.io/v1/events");
    static final int BATCH_SIZE = 20;
    static final int FLUSH_SECONDS = 10;
    private static final EventDispatcher INSTANCE = new EventDispatcher();

    private final List<EventTask> queue = new ArrayList<>();
    /**
     * A single thread, so timed sends and requested sends never overlap, and batches go out in the
     * order they were taken.
     */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    private boolean started;

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            // With a fixed delay, the wait is counted from the end of each run, so a slow post
            // pushes the next timed send back instead of stacking runs.
            sender.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    send();
                }
            }, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS);
        }
    }

    public void dispatch(EventTask task) {
        boolean full;
        synchronized (this) {
            queue.add(task);
            // Checked inside the lock but flushed outside it. Several callers near 20 may each
            // submit a flush; a later one finds the queue empty and returns.
            full = queue.size() >= BATCH_SIZE;
        }
        if (full) {
            flush();
        }
    }

    /** Sends what is queued, on the sender thread; the future ends with the send. */
    public Future<?> flush() {
        return sender.submit(new Runnable() {
            @Override
            public void run() {
                send();
            }
        });
    }

    private void send() {
        List<EventTask> batch;
        synchronized (this) {
            if (queue.isEmpty()) {
                return;
            }
            // The copy and the clear happen in the same lock, so events dispatched during the post
            // wait for the next send.
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        try {
            StringWriter json = new StringWriter();
            OutputWriter out = new OutputWriter(json);
            out.beginObject();
            out.writeStringField("session", ConfigHelper.getInstance().getSessionId());
            out.writeFieldName("events");
            out.beginArray();
            for (EventTask task : batch) {
                task.write(out);
            }
            out.endArray();
            // Asked for once per non-empty batch, and written only when it is non-null.
            ErrorMessage errorTable = ErrorReporter.takeErrorTable();
            if (errorTable != null) {
                out.writeObjectField("errorTable", errorTable);
            }
            out.endObject();
            out.flush();

            HttpURLConnection connection = (HttpURLConnection) new URL(COLLECTOR_URL).openConnection();
            // Five seconds each for connecting and for reading, which bounds how long one phase
            // can hold the sender thread.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream body = connection.getOutputStream();
            body.write(json.toString().getBytes("UTF-8"));
            body.close();
            int code = connection.getResponseCode();
            // Integer division maps 200 to 299 onto 2. For example, 204 passes, while 301 or 500
            // is reported along with the error body.
            if (code / 100 != 2) {
                ErrorReporter.reportSendFailure(code, read(connection.getErrorStream()));
            }
            connection.disconnect();
        } catch (Exception e) {
            // Any exception, from writing the JSON to reading the response code, is reported with
            // code -1 and the exception's text.
            ErrorReporter.reportSendFailure(-1, e.toString());
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        // getErrorStream can return null when the server sent no body, and that null is passed on
        // as the failure text.
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads in 1024-byte chunks until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
