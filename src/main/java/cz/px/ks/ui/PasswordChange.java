/*
 * Changes a remote password on a background thread. It builds an endpoint that authenticates with
 * the profile and old password, then logs in and records the current end of the general feed. It
 * sends the change request and polls the feed for the reply that carries the returned request id.
 * The executionThread field, guarded by the object's lock, lets only one change run at a time.
 * Subclasses receive progress through message(), with done set to true once when the thread ends.
 */
package cz.px.ks.ui;

import cz.px.ks.UncaughtExceptionLogger;
import cz.px.ks.config.AuthHandler;
import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.config.MissingConfig;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.model.Cisprik;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.PxFeedRecord;
import cz.px.ks.model.PxRecord;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.ApiEndpoint;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.remote.auth.UsernamePasswordAuthenticator;
import cz.px.ks.remote.postgres.PgEndpoint;
import cz.px.ks.remote.postgres.PgFeedReader;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class PasswordChange {

    private static final Logger LOG = LogManager.getLogger(PasswordChange.class);

	private final Credentials credentials;
	private final Config config;

	/**
	 * Non-null while a change runs. It is set and cleared under the object's lock, so an
	 * overlapping call is refused.
	 */
	private Thread executionThread;

	protected PasswordChange(Credentials credentials, Config config) {
		this.credentials = credentials;
		this.config = config;
	}

	/**
	 * Returns true once the thread has started, not once the password has changed; the outcome
	 * arrives through message().
	 */
	protected synchronized boolean changePassword(final String profile, final String oldPwd, final String newPwd) {

		if (executionThread != null) {
			message(Message.get("pwdchg_msg_alreadyrunning"), false);
			return false;
		}

		try {
			// The anonymous handler supplies the profile and the old password to the endpoint's
			// authenticator.
			final ApiEndpoint endpoint = getEndpoint(new AuthHandler() {
				@Override
				public String username() {
					return profile;
				}
				@Override
				public String password() {
					return oldPwd;
				}
			});

			executionThread = new Thread(() -> {
				try {
					if (!login(endpoint)) {
						return;
					}

					// Only the manual one-shot fetch methods are used, so the reader gets no
					// consumer and its thread is never started.
					PgFeedReader feedReader = new PgFeedReader(
							FeedID.of(endpoint.endpointPart, FeedKind.GENERAL_FEED),
							endpoint.getAuthenticator(),
							endpoint.getFeedDispatch(),
							endpoint,
							null
					);

					// The position is captured before sending, so the reply is searched only among
					// later records.
					Cisprik lastCisprik = initFeed(feedReader);
					LOG.debug("Last general feed's cisprik is " + lastCisprik);

					int reqId = sendVn102(endpoint, oldPwd, newPwd);
					if (reqId == -1) {
						return;
					}
					message(Message.get("pwdchg_msg_waiting"), false);
					if (waitForResponse(feedReader, lastCisprik, reqId)) {
						// Stored credentials change only when the profile is the stored cdcp user.
						// Both cdcp password slots get the new password and the local pair is
						// kept.
						if (profile.equals(credentials.cdcp().username())) {
							credentials.update(
									credentials.local().username(),
									credentials.local().password(),
									credentials.cdcp().username(),
									newPwd,
									credentials.cdcp().username(),
									newPwd
							);
						}
						message(Message.get("pwdchg_msg_success"), false);
					} else {
						message(Message.get("pwdchg_msg_failed"), false);
					}
				} finally {
					// Runs on every exit, including failed login, a rejected request and
					// exceptions, so the session is closed and the guard cleared.
					logout(endpoint);
					executionFinished();
				}

			});
			executionThread.setName("PasswordChange");
			executionThread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
			executionThread.start();
		} catch (Exception e) {
			LOG.error("Exception in PasswordChange", e);
			message("Exception: " + e.getMessage(), false);
			return false;
		}

		return true;
	}

	private synchronized void executionFinished() {
		executionThread = null;
		// A null text with done set to true is the completion signal.
		message(null, true);
	}

	/**
	 * cdcp takes precedence. A blank value or "disabled" in any case falls through to pse. When
	 * neither is set, MissingConfig is thrown and changePassword reports it.
	 */
	private ApiEndpoint getEndpoint(AuthHandler authHandler) throws MissingConfig {
		final String cdcp = config.serverCdcp().trim();
		final String pse = config.serverPse().trim();

		final String url;
		final ApiEndpoint endpoint;
		if (!cdcp.isEmpty() && !cdcp.equalsIgnoreCase("disabled")) {
			url = cdcp;
			endpoint = new PgEndpoint("http://www.pse.cz/cdcp-ws", "CDCP", EndpointPart.CDCP);

		} else if (!pse.isEmpty() && !pse.equalsIgnoreCase("disabled")) {
			url = pse;
			endpoint = new PgEndpoint("http://www.pse.cz/pse-ws", "PSE", EndpointPart.PSE);

		} else {
			throw new MissingConfig("No remote configured");
		}

		Authenticator auth = new UsernamePasswordAuthenticator(endpoint, authHandler);
		endpoint.init(auth, url, config);

		return endpoint;
	}

	private boolean login(ApiEndpoint endpoint) {
		try {
			boolean success = endpoint.login();
			if (!success) {
				message(Message.get("pwdchg_msg_badlogin"), false);
			}
			return success;
		} catch (Exception e) {
			LOG.error("Exception in login", e);
			message("Exception in login: " + e.getMessage(), false);
		}
		return false;
	}

	private void logout(ApiEndpoint endpoint) {
		try {
			endpoint.logout();
		} catch (Exception e) {
			LOG.warn("Exception in logout", e);
		}
	}

	private Cisprik initFeed(PgFeedReader feedReader) {
		List<PxFeedRecord> records = feedReader.getFeedManual(feedReader.createManualFeedRequest(Cisprik.ZERO));
		// Reads the feed from the start and keeps the last record's cisprik. An empty feed gives
		// the start of the feed.
		return records.isEmpty() ? Cisprik.ZERO : records.get(records.size() - 1).cisprik;
	}

	/**
	 * On success, the request id is parsed as an int from the first response record. On failure,
	 * the nako code and text are shown and -1 stops the thread.
	 */
	private int sendVn102(ApiEndpoint endpoint, String oldPwd, String newPwd) {
		PxRecord params = new PxRecord();
		params.putField("PWD", newPwd);
		params.putField("OPWD", oldPwd);

		PxRequest request = new PxRequest(Cisprik.ZERO, new ServiceCode(90102L), endpoint, params);
		PxResponse response = endpoint.sendRequest(request);
		if (response.header.success()) {
			return Integer.parseInt(response.iterator().next().getMandatoryField(""));
		} else {
			message(Message.getWith("pwdchg_nako", response.header.nako() + ": " + response.header.text()), false);
			return -1;
		}
	}

	/**
	 * Re-reads the feed from lastCisprik, moving past each non-matching record. It stops at a
	 * record with service 10102 and an ARID equal to the request id, and succeeds only if that
	 * record's KRBC field is "21".
	 */
	private boolean waitForResponse(PgFeedReader feedReader, Cisprik lastCisprik, int reqId) {
		String requestId = Integer.toString(reqId);
		LOG.info("Waiting for kerberos response for id=" + requestId);
		while (true) {
			List<PxFeedRecord> records = feedReader.getFeedManual(feedReader.createManualFeedRequest(lastCisprik));
			for (PxFeedRecord record : records) {
				if (record.serviceCode.toInt() == 10102 && record.getMandatoryField("ARID").equals(requestId)) {
					String result = record.getMandatoryField("KRBC");
					LOG.info("Received kerberos response: " + result);
					return result.equals("21");
				}
				lastCisprik = record.cisprik;
			}
		}
	}

	/**
	 * Implemented by subclasses to show progress and result texts, which arrive with done set to
	 * false.
	 */
	protected abstract void message(String text, boolean done);

}
