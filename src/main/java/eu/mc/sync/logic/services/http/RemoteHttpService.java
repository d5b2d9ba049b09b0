package eu.mc.sync.logic.services.http;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.logic.services.general.Worker;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;

/**
 * The {@code http.request} service: pulls the pending outgoing requests off the management API,
 * runs each one through the {@link HttpPolicy} filter, and reports the outcome back.
 * <p>
 * The policy decides what may go out; this class only decides when things run:
 * one request on the panel's command, and a drain of the pending jobs when polled.
 */
public class RemoteHttpService {

	/** Seconds to wait for running jobs when shutting down. */
	static final int SHUTDOWN_TIMEOUT_SECONDS = 12;

	private final PlatformAdapter platform;
	private final HttpTransport transport;

	private final HttpPolicy policy;
	private final HttpCaller caller;
	/**
	 * submit returns false once the worker is shutting down, and the callers below only log that
	 * case.
	 */
	private final Worker worker = new Worker("mc-sync-http");

	/** Ids of requests already handled, so a repeated request runs only once. */
	private final RecentIds handled = new RecentIds();

	public RemoteHttpService(PlatformAdapter platform, HttpTransport transport) {
		this(platform, transport, new HttpPolicy(platform.getHttpMode(), platform.getAllowedHttpHosts()),
				new HttpCaller());
	}

	RemoteHttpService(PlatformAdapter platform, HttpTransport transport, HttpPolicy policy, HttpCaller caller) {
		this.platform = platform;
		this.transport = transport;
		this.policy = policy;
		this.caller = caller;
	}

	public boolean isEnabled() {
		return policy.isEnabled();
	}

	/** Runs one request delivered inline on the command. */
	public void submit(final HttpRequestTO request) {
		// Incomplete requests are dropped without a report. There is no enabled check here: when
		// requests are off, the policy refuses the call and that refusal is reported back.
		if (request == null || !request.isComplete())
			return;

		if (!worker.submit(new Runnable() {

			@Override
			public void run() {
				execute(request);
			}
		}))
			platform.logDebug("Request ignored: server is shutting down.");
	}

	/** Drains the pending jobs once. */
	public void drainPending() {
		// When requests are off, pending jobs are not even fetched, so they stay with the
		// management API.
		if (!policy.isEnabled())
			return;

		if (!worker.submit(new Runnable() {

			@Override
			public void run() {
				fetchAndExecute();
			}
		}))
			platform.logDebug("Request polling skipped: server is shutting down.");
	}

	public void shutdown() {
		worker.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
	}

	private void fetchAndExecute() {
		List<HttpRequestTO> pending = transport.fetchPending();

		// A null list means there was nothing to fetch, so there is nothing to do.
		if (pending == null)
			return;

		for (HttpRequestTO request : pending)
			if (request != null && request.isComplete())
				execute(request);
	}

	void execute(HttpRequestTO request) {
		// This duplicate check sits on the path both submit and drainPending use, so a request
		// seen on both runs once. A skipped duplicate gets no report.
		if (!handled.isNew(request.getId())) {
			platform.logDebug("Skipping duplicate request " + request.getId() + ".");

			return;
		}

		// callHere always returns a result, even on refusal or failure, so every new id gets
		// exactly one report.
		transport.report(request.getId(), callHere(request.getMethod(), request.getUrl(), request.getBody()));
	}

	/**
	 * Runs one call through the policy and the network.
	 *
	 * @param method the HTTP method from the flow
	 * @param url    the target URL from the flow
	 * @param body   the request body, or null
	 * @return the result sent back with the command result
	 */
	public HttpResultTO callHere(String method, String url, String body) {
		String refusal = policy.refuse(method, url);

		if (refusal != null) {
			platform.logInfo("Outgoing request refused (http.mode=" + policy.getMode() + "): " + refusal);

			return HttpResultTO.forbidden(refusal);
		}

		platform.logInfo("Outgoing request from a flow: " + method + " " + url);

		try {
			// The inner request carries no id; reporting uses the outer request's id.
			return caller.call(new HttpRequestTO(null, method, url, body), policy);
		} catch (RuntimeException e) { // a transport failure becomes a failed result instead of an exception
			return HttpResultTO.failed("Request failed: " + e.getMessage());
		}
	}
}
