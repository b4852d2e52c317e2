// Stands in for the host media server's plug-in API type SecretsStore.
package telvabex.catdv.plugin;

public interface SecretsStore
{
}
