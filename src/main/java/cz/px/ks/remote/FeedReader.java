package cz.px.ks.remote;

import cz.px.ks.UncaughtExceptionLogger;
import cz.px.ks.model.FeedConsumer;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxErrorHeader;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.ui.Event;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.EventSource;
import cz.px.ks.ui.Message;

import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads one feed of a server on a thread of its own, started and stopped by feed control requests.
 */
public abstract class FeedReader {

    private static final Logger LOG = LogManager.getLogger(FeedReader.class);

    /** State of the reading loop. */
    public enum Status { RUNNING, STOPPED }

    protected final FeedID feedID;
    protected final Authenticator authenticator;
    protected final Dispatch<Source> dispatch;
    protected final ApiEndpoint parentEndpoint;
    protected final FeedConsumer feedConsumer;
    protected PxRequest startRequest;
    protected volatile boolean stopRequested;
    protected volatile Status status = Status.STOPPED;
    private Thread thread;

    protected FeedReader(FeedID feedID, Authenticator authenticator, Dispatch<Source> dispatch,
            ApiEndpoint parentEndpoint, FeedConsumer feedConsumer) {
        this.feedID = feedID;
        this.authenticator = authenticator;
        this.dispatch = dispatch;
        this.parentEndpoint = parentEndpoint;
        this.feedConsumer = feedConsumer;
    }

    /** The thread that runs the reading loop. */
    protected abstract Thread processingThread();

    /** Ends the server's wait for new records. */
    protected abstract void interruptFeedOnServer();

    /** Sends a message with the feed's event to the window; a null text names the action. */
    protected void generateEvent(EventAction action, String text) {
        parentEndpoint.putMessage(new Message(text != null ? text : Message.getWith("feed_event", feedID, action),
                new Event(EventSource.of(feedID), action)));
    }

    /** Removes trailing white space. */
    protected static String rtrim(String s) {
        return s == null ? "" : s.stripTrailing();
    }

    /** Starts reading with the given start request, unless the feed is already being read. */
    public synchronized void start(PxRequest request) {
        if (thread != null && thread.isAlive()) {
            LOG.warn("Feed " + feedID + " is already running");
            return;
        }
        startRequest = request;
        stopRequested = false;
        thread = processingThread();
        thread.setName("Feed-" + feedID.part + "-" + feedID.kind);
        thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        thread.start();
    }

    /**
     * Asks the loop to stop and ends the server's wait. A stop request gets its own OK response;
     * null comes from stopping the request processing.
     */
    public synchronized void stop(PxRequest request) {
        stopRequested = true;
        if (thread != null && thread.isAlive()) {
            try {
                interruptFeedOnServer();
            }
            catch (Exception e) {
                LOG.warn("Cannot interrupt feed " + feedID + " on server: " + e.getMessage());
            }
        }
        if (request != null)
            parentEndpoint.putResponse(new PxResponse(new PxErrorHeader(Nako.OK), request));
    }
}
