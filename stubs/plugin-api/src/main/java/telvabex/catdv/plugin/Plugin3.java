// Stands in for the host media server's plug-in API type Plugin3.
package telvabex.catdv.plugin;

public interface Plugin3 extends Plugin2
{
}
