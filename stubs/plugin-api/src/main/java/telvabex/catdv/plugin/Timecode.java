// Stands in for the host media server's plug-in API type Timecode.
package telvabex.catdv.plugin;

public interface Timecode
{
}
