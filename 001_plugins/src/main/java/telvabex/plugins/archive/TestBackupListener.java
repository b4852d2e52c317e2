/*
 * Test listener for a single transfer. Transfer events update completion, error and percent
 * fields, and the test thread polls those fields in waitForCompletion or waitForFailure, asserting
 * the expected outcome.
 */
package telvabex.plugins.archive;

import org.junit.jupiter.api.Assertions;

import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;

public class TestBackupListener implements ArchiveTransferListener 
{
  private String filename;
  private ServiceLog serviceLog;
  
  /**
   * volatile because these fields are written by the thread delivering events and read by the
   * polling test thread.
   */
  private volatile boolean archiveComplete = false;
  private volatile String transferError = "";
  private int percentComplete = 0;

  // ---------------------------------------------------------------------------

  public TestBackupListener(String filename, ServiceLog serviceLog)
  {
    this.filename = filename;
    this.serviceLog = serviceLog;
  }
  
  // ---------------------------------------------------------------------------

  @Override
  public void keyUpdated(ServiceMediaFile archivable, String key){}

  // ---------------------------------------------------------------------------

  @Override
  public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent archiveEvent){}

  // ---------------------------------------------------------------------------

  @Override
  public void progressChanged(ServiceMediaFile archivable, JobEvent archiveEvent) 
  {
    // Only these three event types are handled; any other type is ignored. A failure stores the
    // error message, which ends the wait loops below.
    switch (archiveEvent.getEventType())
    {
      case "Job progressed":
        serviceLog.info("Put " + filename + " " + archiveEvent.getPercentComplete() + "% complete");
        percentComplete = archiveEvent.getPercentComplete();
        break;
      case "Job complete":
        serviceLog.info("Put " + filename + " complete");
        archiveComplete = true;
        break;
      case "Job failed":
        transferError = archiveEvent.getError().getMessage();
    }
  }

  // ---------------------------------------------------------------------------
  
  public void waitForCompletion()
  {
    // Polls once per second until the transfer completes or records an error. An interrupt
    // restores the thread's interrupted status and polling continues.
    do
    {
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
      }
    }
    while (!isArchiveComplete() && getTransferError().isEmpty());

    // A failure makes the loop exit with an error set, so the second assertion reports it.
    Assertions.assertTrue(isArchiveComplete(), "Transfer complete");
    Assertions.assertTrue(getTransferError().isEmpty(), "No error occurred");
  }

  // ---------------------------------------------------------------------------
  
  public void waitForFailure(String error)
  {
    do
    {
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
      }
    }
    while (!isArchiveComplete() && getTransferError().isEmpty());

    // Passes only if the loop ended on an error whose message exactly equals the expected one.
    Assertions.assertFalse(isArchiveComplete(), "Transfer not complete");
    Assertions.assertEquals(error, getTransferError(), "Expected error occurred: " + error);
  }
  
  //----------------------------------------------------------------------------

  public boolean isArchiveComplete()
  {
    return archiveComplete;
  }

  //----------------------------------------------------------------------------
  
  public String getTransferError()
  {
    return transferError;
  }

  //----------------------------------------------------------------------------
  
  public int getPercentComplete()
  {
    return percentComplete;
  }
}
