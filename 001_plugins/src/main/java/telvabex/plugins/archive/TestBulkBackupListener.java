/*
 * Test listener for bulk transfers that prints every event. From the bulk callbacks it keeps
 * completion, the most recent data update and the message of a fatal error so that a test can
 * query them afterwards.
 */
package telvabex.plugins.archive;

import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class TestBulkBackupListener implements ArchiveTransferListener 
{
  private boolean backupComplete = false;
  /**
   * Stays null, not "", unless a fatal failure is reported.
   */
  private String transferError;
  /**
   * Holds only the latest bulk data update, since each update replaces it, and starts as an empty
   * object.
   */
  private JSONObject dataUpdate = new JSONObject();

  // ---------------------------------------------------------------------------

  @Override
  public void keyUpdated(ServiceMediaFile serviceMediaFile, String key)
  {
    System.out.println("Update key for " + serviceMediaFile.getMediaPath() + ": " + key);
  }

  // ---------------------------------------------------------------------------

  @Override
  public void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent)
  {
    switch (jobEvent.getEventType())
    {
      case "Job update data":
        System.out.println("Put " + serviceMediaFile.getMediaPath() + ", data update = " + jobEvent.getData());
        break;
      case "Job complete":
        System.out.println("Put " + serviceMediaFile.getMediaPath() + " complete");
        break;
      case "Job failed":
        System.out.println("Put " + serviceMediaFile.getMediaPath() + " failed: " + jobEvent.getError().getMessage());
    }
  }

  // ---------------------------------------------------------------------------
  
  @Override
  public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent jobEvent)
  {
    // Per-file events above are printed only, while bulk events also update the stored state.
    switch (jobEvent.getEventType())
    {
      case "Job progressed":
        System.out.println("Archive " + jobEvent.getPercentComplete() + "% complete");
        break;
      case "Job update data":
        System.out.println("Archive update data: " + jobEvent.getData());
        dataUpdate = jobEvent.getData();
        break;
      case "Job complete":
        System.out.println("Archive complete");
        backupComplete = true;
        break;
      case "Job failed":
        System.out.println("Archive failed: " + jobEvent.getError().getMessage());
        // The stack trace is printed only when the error carries a throwable.
        if (jobEvent.getError().getThrowable() != null)
          jobEvent.getError().getThrowable().printStackTrace();
        // A non-fatal failure is printed but leaves transferError unchanged and does not mark
        // completion.
        if (jobEvent.getError().isFatal())
          transferError = jobEvent.getError().getMessage();
    }
  }

  //----------------------------------------------------------------------------

  public boolean isBackupComplete()
  {
    return backupComplete;
  }
  
  //----------------------------------------------------------------------------
  
  public String getTransferError()
  {
    return transferError;
  }
  
  //----------------------------------------------------------------------------
  public JSONObject getDataUpdate()
  {
    return dataUpdate;
  }
}
