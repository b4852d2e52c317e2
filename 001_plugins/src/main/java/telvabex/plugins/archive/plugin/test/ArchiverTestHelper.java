package telvabex.plugins.archive.plugin.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.BasicServiceMediaFile;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceClipType;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.util.Util;

/**
 * Builds media file descriptors for a fixed set of named files in the test data directory, and
 * restores or removes those files around archive tests.
 */
public class ArchiverTestHelper
{
	private final ArchiveServiceConfig serviceConfig;
	/**
	 * Static and set only by init(), so every helper instance shares it. Until init() runs it is
	 * null, and media paths start with "null/".
	 */
	private static String testDataDirName;

	/**
	 * Initialise test properties and the test data directory for a service type
	 * @param serviceType
	 */
	public static void init(String serviceType)
	{
		try
		{
			// The common properties load first, then the switch below loads the service-specific
			// file.
			Util.loadProperties("./test/test.properties");
			
			System.setProperty("catdv.test.mode", "on");
			System.getProperty("catdv.test.dir");
			
			// Without the catdv.test.dir property this resolves to "test" relative to the working
			// directory, giving "<cwd>/test/data".
			String testDir = System.getProperty("catdv.test.dir", "test");
			File testDataDir = new File(testDir + "/data");
			testDataDirName = testDataDir.getAbsolutePath();
			
			ServiceLog.setTestMode(true);

			// An unrecognised service type matches no case, so only the common properties load. A
			// null type throws NullPointerException, which the catch below takes.
			switch(serviceType)
			{
			case "ActiveScale":
				System.setProperty("catdv.activescale_archive.debug", "true");
				Util.loadProperties("./test/test.activescale.properties");
				break;
			
			case "AmazonS3":
				System.setProperty("catdv.s3archive_service.debug", "true");
				Util.loadProperties("./test/test.s3.properties");
				break;
			
			case "Archiware":
				System.setProperty("catdv.archiware_archive.debug", "true");
				Util.loadProperties("./test/test.archiware.properties");
				break;
			
			case "Azure":
				System.setProperty("catdv.azure_archive.debug", "true");
				Util.loadProperties("./test/test.azure.properties");
				break;
			
			case "BackBlaze":
				System.setProperty("catdv.backblaze_archive.debug", "true");
				Util.loadProperties("./test/test.backblaze.properties");
				break;
			
			case "BlackPearl":
				System.setProperty("catdv.blackpearl_archive.debug", "true");
				Util.loadProperties("./test/test.blackpearl.properties");
				break;
			
			case "SoDA":
				System.setProperty("catdv.soda_archive.debug", "true");
				Util.loadProperties("./test/test.soda.properties");
				break;
			}
		}
		catch (Exception ex)
		{
			// Failures are printed, not rethrown, so init() returns normally and tests run with
			// whatever properties did load.
			ex.printStackTrace();
		}
	}

	
	/**
	 * Create Archive Test Helper
	 * @param serviceConfig
	 */
	public ArchiverTestHelper(ArchiveServiceConfig serviceConfig)
	{
		this.serviceConfig = serviceConfig;
	}
	
	
	/**
	 * Get name of test data directory 
	 * @return The absolute path of the test data directory
	 */
	public String getDataDir()
	{
		return testDataDirName;
	}

	
	/**
	 * Get the service type 
	 * @return The service type name
	 */
	public String getServiceType()
	{
		return serviceConfig.getType();
	}
	
	
	/**
	 * Get media file details for a list of named test files
	 * @param filenames
	 * @param archiveDir
	 * @return The media files
	 */
	public List<ServiceMediaFile> getMediaFiles(String[] filenames, String archiveDir)
	{
		List<ServiceMediaFile> mediaFiles = new ArrayList<ServiceMediaFile>();
		
		for(String filename : filenames)
		{
			ServiceMediaFile mediaFile = getTestFileDetails(filename, archiveDir);
			mediaFiles.add(mediaFile);
		}
		
		return mediaFiles;
	}

	
	/**
	 * Get media file details for a named test file 
	 * 
	 * @param filename
	 * @return The media file
	 */
	public ServiceMediaFile getTestFileDetails(String filename)
	{
		return getTestFileDetails(filename, "");
	}
	

	/**
	 * Get media file details for a named test file 
	 * 
	 * @param filename
	 * @param archiveDir
	 * @return The media file
	 */
	public ServiceMediaFile getTestFileDetails(String filename, String archiveDir)
	{
		ServiceMediaFile mediaFile;
		
		// Fresh parameters on each call, so setting the object ID below affects only this media
		// file.
		ArchiveParameters params = serviceConfig.createServiceMediaParameters();
		
		String mediaPath = testDataDirName + "/" + filename;

		// Each known name maps to a fixed ID and byte size. Some files share a size, but every ID
		// is distinct. Any other name throws.
		switch(filename)
		{
		case "test snap 1.png":
			mediaFile = new BasicServiceMediaFile(10001, mediaPath, 442780, null, params);
			break;
			
		case "test snap 10.png":
			mediaFile = new BasicServiceMediaFile(10002, mediaPath, 108491, null, params);
			break;
			
		case "happyfire_house.mp4":
			mediaFile = new BasicServiceMediaFile(10003, mediaPath, 37189810, null, params);
			break;
			
		case "happyfire_house_xxx.mp4":
			mediaFile = new BasicServiceMediaFile(10004, mediaPath, 37189810, null, params);
			break;
			
		case "snap 29.png":
			mediaFile = new BasicServiceMediaFile(10007, mediaPath, 433164, null, params);
			break;
			
		case "snap 30.png":
			mediaFile = new BasicServiceMediaFile(10008, mediaPath, 216919, null, params);
			break;
			
		case "snap in cold storage.png":
			mediaFile = new BasicServiceMediaFile(10009, mediaPath, 216919, null, params);
			break;

		case "someText.txt":
			mediaFile = new BasicServiceMediaFile(10010, mediaPath, 64, null, params);
			break;

		case "IMG_1244.MOV":
			mediaFile = new BasicServiceMediaFile(10011, mediaPath, 85064249, null, params);
			break;

		case "glitch video 4 - happyfire house.mov":
			mediaFile = new BasicServiceMediaFile(10012, mediaPath, 1443157409, null, params);
			break;

		case "IMG_0001.jpeg":
			mediaFile = new BasicServiceMediaFile(10013, mediaPath, 45293, null, params);
			break;
			

		case "non-existent-file":
			mediaFile = new BasicServiceMediaFile(99999, mediaPath, 999999, null, params);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown test file name: " + filename);
		}
		
		// With archiveDir "test/foo/bar" and "someText.txt" the ID is "test/foo/bar/someText.txt",
		// one of the keys in getTestFileOriginalDate. An empty archiveDir uses the default ID
		// instead. A null archiveDir throws NullPointerException.
		String objectId = archiveDir.isEmpty() ? getDefaultObjectId(mediaFile.getMediaPath()) : (archiveDir + "/" + filename);
		mediaFile.getParams().setObjectId(objectId);
		
		return mediaFile;
	}
	

	/**
	 * Get original date of a named archived test file 
	 * 
	 * @return The original date in milliseconds, or 0 if unknown
	 */
	public long getTestFileOriginalDate(String objectID)
	{
		// Keys are object IDs built with archiveDir "test/foo/bar" or "exists". Any other ID gives
		// 0.
		switch(objectID)
		{
		case "test/foo/bar/test snap 1.png":
			return 1642684150164L;
			
		case "test/foo/bar/test snap 10.png":
			return 1627575178210L;
			
		case "test/foo/bar/happyfire_house.mp4":
			return 1634196961628L;

		case "test/foo/bar/someText.txt":
			return 1556742626725L;

		case "test/foo/bar/glitch video 4 - happyfire house.mov":
			return 1747846013000L;
		
		case "exists/IMG_0001.jpeg":
			return 1697716499305L;

		default:
			return 0;
		}
	}
	
	
	/**
	 * Replace current versions of test files with original backup versions 
	 */
	public void reinstateOriginalTestFiles(List<ServiceMediaFile> mediaFiles) throws IOException
	{
		for(ServiceMediaFile mediaFile : mediaFiles)
		{
			Path filePath = mediaFile.getMediaFilePath();
			
			// Every occurrence of "test/data" is replaced, so ".../test/data/x.png" maps to
			// ".../test/data.bak/x.png". The backup tree must mirror the data tree.
			String bakPath = filePath.toString().replace("test/data", "test/data.bak");
			// COPY_ATTRIBUTES carries the backup's timestamps over. A missing backup throws, and
			// the remaining files are then not reinstated.
			Files.copy(Paths.get(bakPath), filePath, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	
	/**
	 * Delete temporary files created during testing 
	 */
	public void deleteRestoredFiles(List<ServiceMediaFile> mediaFiles)
	{
		for(ServiceMediaFile mediaFile : mediaFiles)
		{
			// Assumes every file's params are ArchiveParameters; any other type throws
			// ClassCastException.
			String restoreLocation = ((ArchiveParameters)mediaFile.getParams()).getRestoreLocation();
					
			try
			{
				// An already-absent file is not an error. Only IOException is caught, so one
				// failed delete does not stop the rest.
				Files.deleteIfExists(Paths.get(restoreLocation));
			}
			catch (IOException ex)
			{
				System.out.println(ex.getClass() + " deleting file at '"  + restoreLocation + "': " + ex.getMessage());
			}
		}
	}

	
	/**
	 * Get default objectID for mediaPath
	 * 
	 * @param mediaPath
	 * @return Object ID
	 */
	protected String getDefaultObjectId(String mediaPath)
	{
		// Drops the first character, so "/home/u/test/data/a.png" becomes
		// "home/u/test/data/a.png".
		return mediaPath.substring(1);
	}

	
	/**
	 * Create ClipNotFound record 
	 * @param clipID
	 * @param memberIndex
	 * @param name
	 * @return The not-found clip
	 */
	public ServiceClip createClipNotFound(int clipID, int memberIndex, String name)
	{
		// An empty name is replaced by "Clip not found". A null name throws NullPointerException.
		return new ServiceClip(clipID, memberIndex, name.isEmpty() ? "Clip not found" : name, ServiceClipType.createNotFound(), 0, "", null, serviceConfig.createServiceMediaParameters());
	}

}
