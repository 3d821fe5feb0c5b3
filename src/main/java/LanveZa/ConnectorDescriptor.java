/*
 * Exposes a connector's name, description, enabled flag, config, schema, settings and named
 * options.
 */
package LanveZa;

public interface ConnectorDescriptor {

	String getName();

	ConnectorConfig getConfig();

	ConnectorSchema getSchema();

	ConnectorSettings getSettings();

	String getDescription();

	boolean isEnabled();

	boolean hasOption(String name);

	String getOption(String name);
}
