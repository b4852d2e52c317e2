// Stands in for the host media server's plug-in API type ServiceContext.
package telvabex.catdv.plugin;

public interface ServiceContext
{
	boolean isStandalone();
}
