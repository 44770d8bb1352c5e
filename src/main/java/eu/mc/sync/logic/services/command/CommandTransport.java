/*
 * The way remote commands reach this server and their results go back: fetchPending polls the
 * commands waiting for it, report answers one of them. RemoteCommandService uses it from its
 * worker threads; the REST client implements it.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;

import java.util.List;

public interface CommandTransport {

	/** The commands waiting for this server; null or empty when there are none or the call failed. */
	List<ServerCommandTO> fetchPending();

	/** Sends the result of one command back to the bot. */
	void report(String commandId, CommandResultTO result);

}
