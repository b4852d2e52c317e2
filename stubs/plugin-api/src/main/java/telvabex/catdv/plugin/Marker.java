// Stands in for the host media server's plug-in API type Marker.
package telvabex.catdv.plugin;

public interface Marker
{
}
