package eu.mc.sync.logic.services.http;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;

import java.util.List;

/** Carries the outgoing HTTP requests from the API bot and their results back. */
public interface HttpTransport {

	/** The requests waiting on the bot; empty when there are none. */
	List<HttpRequestTO> fetchPending();

	/** Reports one request's result; true when the bot took it. */
	boolean report(String id, HttpResultTO result);
}
