/*
 * Restores test media files from a backup tree whose path is the data path with "test/data"
 * replaced by "test/data.bak". reinstateFiles handles each clip by kind. Holding clips recurse
 * into their members, and clips with files copy whole directories. Any other clip copies a single
 * file, and only when the target is missing. The test directory comes from the catdv.test.dir
 * system property, or else from the absolute path of ./test.
 */
package telvabex.plugins.shared.test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.service.MockClip;
import telvabex.plugins.service.ServiceClip;

public interface PluginTestHelper {

	static void reinstateFiles(ServiceClip[] testClips) throws Exception {
		reinstateFiles(testClips, false);
	}
	
	static void reinstateFiles(ServiceClip[] testClips, boolean toRestoreLocation) throws Exception {
		for(ServiceClip clip : testClips) {
			String filePath = clip.getMediaPath();
			
			if(clip.isMissingMediaPath()) {
				// A clip with no media path falls back to a file named after the clip in the test
				// data directory.
				filePath = PluginTestHelper.getTestDataDirName() + "/" + clip.getClipName();
			}
			
			// will be the case if dealing with a folder
			if(filePath.endsWith("/***")) {
				filePath = filePath.replace("/***", "");
			}
			
			// Replaces every occurrence, so /x/test/data/a.mov becomes /x/test/data.bak/a.mov. A
			// path without test/data is left unchanged.
			String bakPath = filePath.replace("test/data", "test/data.bak");
			
			// With toRestoreLocation, the copy goes to the restore location in the clip's params,
			// which must then be ArchiveParameters.
			Path targetPath = toRestoreLocation ? Paths.get(((ArchiveParameters)clip.getParams()).getRestoreLocation()) : Paths.get(filePath);

			if(clip.getClipType().isHoldingClip()) {
				reinstateFilesForClipWithNoSourceMedia(clip);
			} else {
				// only restore if have the .bak file
				if(Files.exists(Paths.get(bakPath))) {
					if(clip.hasFiles()) {
						// Runs whether or not the target exists and overwrites files of the same
						// name, unlike the single-file branch below.
						FileUtils.copyDirectory(new File(bakPath), targetPath.toFile());
					} else {
						if(!Files.exists(targetPath)) {
							Files.createDirectories(targetPath.getParent());
							Files.copy(Paths.get(bakPath), targetPath, StandardCopyOption.COPY_ATTRIBUTES);
						}
					}
				} else {
					System.out.println("Not reinstating as bakPath not found: " + bakPath);
				}
			}
		}
	}
	
	static void restoreFile(ServiceClip clip) throws Exception {
		String filePath = clip.getMediaPath();
		
		String bakPath = filePath.replace("test/data", "test/data.bak");
		Path targetPath = Paths.get(((ArchiveParameters)clip.getParams()).getRestoreLocation());
		
		// skip if already exists
		if(!Files.exists(targetPath)) {
			Files.createDirectories(targetPath.getParent());
			Files.copy(Paths.get(bakPath), targetPath, StandardCopyOption.COPY_ATTRIBUTES);
		}
	}
		
	/**
	 * Requires the clip and its members to be MockClip instances. Members with files go back
	 * through reinstateFiles. The others are copied by name into the data directory only when
	 * missing, and no parent directories are created for them.
	 */
	static void reinstateFilesForClipWithNoSourceMedia(ServiceClip clip) throws Exception {
		Clip[] members = ((MockClip)clip).getMetaclipMembersForTest();
		
		for(Clip member : members) {
			if(((MockClip)member).hasFiles()) {
				reinstateFiles(new ServiceClip[] { (MockClip)member });
			} else {
				String filePath = PluginTestHelper.getTestDataDirName() + "/" + member.getName();
				String bakPath = filePath.replace("test/data", "test/data.bak");
				
				if(!Files.exists(Paths.get(filePath))) {
					Files.copy(Paths.get(bakPath), Paths.get(filePath), StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}
	
	static String getBackupFilePath(ServiceClip clip) {
		String filePath = clip.getMediaFilePath().toString();
		
		return filePath.replace("test/data", "test/data.bak");
	}

	static String getTestDirName() {
		String testDirName = System.getProperty("catdv.test.dir");

		if(testDirName == null) {
			File testDataDir = new File("test");
			testDirName = testDataDir.getAbsolutePath();
		}
		
		return testDirName;
	}
	
	static String getTestDataDirName() {
		return getTestDirName() + "/data";
	}

}
