/*
 * Callback interface through which archive transfers report a changed object key, progress for a
 * single file, and progress for a group of files.
 */
package telvabex.plugins.archive;

import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceMediaFile;

public interface ArchiveTransferListener
{
  public void keyUpdated(ServiceMediaFile serviceMediaFile, String key);

  // ---------------------------------------------------------------------------
  
  public void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent);

  // ---------------------------------------------------------------------------
  
  public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent jobEvent);
}
