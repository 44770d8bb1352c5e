/*
 * Supplies the command policy of the current configuration: each get reads the four commands.*
 * settings from the platform, so a /mcsync reload applies to the next command, and builds a new
 * CommandPolicy only when one of them changed since the last call.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class ConfiguredCommandPolicy implements Supplier<CommandPolicy> {

	private final PlatformAdapter platform;

	/** The settings the kept policy was built from. */
	private List<Object> settings;
	private CommandPolicy policy;

	public ConfiguredCommandPolicy(final PlatformAdapter platform) {
		this.platform = platform;
	}

	@Override
	public synchronized CommandPolicy get() {
		final List<Object> now = Arrays.<Object>asList(this.platform.getCommandMode(), this.platform.getAllowedCommands(),
				this.platform.getDeniedCommands(), this.platform.isDenyDefaultsEnabled());
		if (this.policy == null || !now.equals(this.settings)) {
			this.policy = new CommandPolicy((String) now.get(0), (String) now.get(1), (String) now.get(2), (Boolean) now.get(3));
			this.settings = now;
		}
		return this.policy;
	}

}
