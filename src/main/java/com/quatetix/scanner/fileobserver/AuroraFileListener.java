/*
 * Callbacks for file changes, each given the watched directory's path; AuroraFileObserver passes
 * null for both rename names.
 */
package com.quatetix.scanner.fileobserver;

public interface AuroraFileListener {
	void onFileCreated(String pObserverPath, String pFileName);
	void onFileDeleted(String pObserverPath, String pFileName);
	void onFileModified(String pObserverPath, String pFileName);
	void onFileRenamed(String pObserverPath, String pOldFileName, String pNewFileName);
}
