/*
 * Runs one control loop that takes commands queued by putCommand and, while KS runs, passes each
 * new request read from the local database to its API endpoint. Starting checks the local
 * database, logs in to the remote servers, loads the API definition into Local and starts request
 * processing. A failed step undoes what was already opened and reports STOPPED. Stopping answers
 * each request still held remotely with a COMM_ENDED error, logs out and closes Local. Progress
 * goes to the front end as messages through Global.
 */
package cz.px.ks.control;

import cz.px.ks.config.Config;
import cz.px.ks.config.Global;
import cz.px.ks.local.ConnectionProvider;
import cz.px.ks.local.Local;
import cz.px.ks.model.FeedConsumer;
import cz.px.ks.model.FeedConsumerFactory;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxErrorHeader;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.LoginFailed;
import cz.px.ks.remote.Remote;
import cz.px.ks.ui.Event;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.EventSource;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts and stops KS and, while it runs, hands the new DR_IN requests to the servers.
 */
public class Control implements FeedConsumerFactory {

    private static final Logger LOG = LogManager.getLogger(Control.class);

    private static final long TICK_MILLIS = 1000L;

    private final Remote remote;
    private final ConnectionProvider connectionProvider;
    private final Local local;
    private final boolean returnOnTerminate;
    private final BlockingQueue<ControlCommand> commands = new LinkedBlockingQueue<>();
    private volatile boolean running;

    /**
     * @param returnOnTerminate false (the program): TERMINATE ends the program; true: TERMINATE
     *     only returns from controlLoop
     */
    public Control(Remote remote, ConnectionProvider connectionProvider, Config config, boolean returnOnTerminate) {
        this.remote = remote;
        this.connectionProvider = connectionProvider;
        this.local = new Local(config, connectionProvider);
        this.returnOnTerminate = returnOnTerminate;
    }

    public void putCommand(ControlCommand command) {
        commands.add(command);
    }

    /** Runs the commands and, about once a second while KS runs, the DR_IN requests. */
    public void controlLoop(FrontEnd frontEnd) {
        long lastTick = 0L;
        for (;;) {
            ControlCommand command;
            try {
                // Waiting at most one tick lets the loop reach the tick check even when no command
                // arrives; a timeout gives null, which matches no branch.
                command = commands.poll(TICK_MILLIS, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                // An interrupt is handled as TERMINATE, so a running KS is still stopped before
                // the loop ends.
                command = ControlCommand.TERMINATE;
            }
            // START_KS while running and STOP_KS while stopped are ignored.
            if (command == ControlCommand.START_KS && !running) {
                start();
            }
            else if (command == ControlCommand.STOP_KS && running) {
                stop();
            }
            else if (command == ControlCommand.TERMINATE) {
                if (running)
                    stop();
                LOG.info("Terminating");
                if (returnOnTerminate)
                    return;
                // Ends the whole JVM; with returnOnTerminate the caller continues instead.
                System.exit(0);
            }
            long now = System.currentTimeMillis();
            // Commands can end the poll early, so ticks are paced by elapsed time. With lastTick
            // 0, the first check after a start always fires. A command arriving 300 ms after a
            // tick gives 300 < 1000, so no tick runs.
            if (running && now - lastTick >= TICK_MILLIS) {
                lastTick = now;
                tick();
            }
        }
    }

    private void tick() {
        try {
            // Status "a" is written before every read. A failure in either step is only logged, so
            // KS keeps running and the next tick tries again.
            local.setStatus("a");
            for (PxRequest request : local.readRequests())
                request.apiEndpoint.addRequest(request);
        }
        catch (Exception e) {
            LOG.error("Cannot read requests from local database: " + e.getMessage());
        }
    }

    private void start() {
        event(Message.get("ks_starting"), EventAction.STARTING);
        try {
            // A false result ends the start with the ks_already_running message.
            if (!local.start()) {
                event(Message.get("ks_already_running"), EventAction.STOPPED);
                return;
            }
        }
        catch (Exception e) {
            LOG.error("Local database check failed", e);
            local.close();
            event(Message.getWith("ks_error_local", e.getMessage()), EventAction.STOPPED);
            return;
        }
        try {
            remote.login();
        }
        catch (LoginFailed e) {
            local.close();
            event(Message.getWith("ks_login_failed", e.endpointPart), EventAction.STOPPED);
            return;
        }
        catch (Exception e) {
            LOG.error("Login failed", e);
            remote.logout();
            local.close();
            event(Message.getWith("ks_error_remote", e.getMessage()), EventAction.STOPPED);
            return;
        }
        // The definition must be in Local before request processing starts.
        try {
            local.setDefinition(remote.retrieveDefinition());
            LOG.info("API definitions loaded");
            remote.startRequestProcessing(this);
            local.setStatus("a");
        }
        catch (Exception e) {
            LOG.error("KS start failed", e);
            remote.stopRequestProcessing();
            remote.logout();
            local.close();
            event(Message.getWith("ks_error_remote", e.getMessage()), EventAction.STOPPED);
            return;
        }
        // running becomes true only after every step succeeded, so a failed start never leads to
        // ticks or a stop.
        running = true;
        event(Message.get("ks_started"), EventAction.STARTED);
    }

    private void stop() {
        // Cleared first, so KS counts as stopped even if a later step throws.
        running = false;
        // Each request the remote side still held gets a COMM_ENDED error response written
        // locally.
        for (PxRequest request : remote.stopRequestProcessing())
            local.putResponse(new PxResponse(new PxErrorHeader(Nako.COMM_ENDED), request));
        remote.logout();
        // A status write failure is only logged, so Local is still closed and STOPPED still
        // reported.
        try {
            local.setStatus("n");
        }
        catch (Exception e) {
            LOG.error("Cannot write STAV_KS: " + e.getMessage());
        }
        local.close();
        event(Message.get("ks_stopped"), EventAction.STOPPED);
    }

    private void event(String text, EventAction action) {
        LOG.info(text);
        putMessage(new Message(text, new Event(EventSource.KS, action)));
    }

    public void putResponse(PxResponse response) {
        local.putResponse(response);
    }

    public void putMessage(Message message) {
        Global.message(message);
    }

    public Remote getRemoteServers() {
        return remote;
    }

    public ConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    @Override
    public FeedConsumer create(FeedID feedID) {
        // Feed consumers are created by Local for the given feed.
        return local.feedConsumer(feedID);
    }
}
