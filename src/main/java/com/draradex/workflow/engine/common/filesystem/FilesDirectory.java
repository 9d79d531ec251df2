/*
 * Tree node for a file or directory listing, with fields set once by the constructor. The path is
 * normalised by the helper, and directories get a backslash appended. The name falls back to the
 * stored path when the file name is empty. The collapsed flag and the child list are stored as
 * passed in.
 */
package com.draradex.workflow.engine.common.filesystem;

import com.draradex.core.helpers.FileHelper;

import java.io.File;
import java.util.List;

public class FilesDirectory {

	private final String path;
	private final String name;
	private final boolean collapsed;
	private final List<FilesDirectory> Children;
	private final boolean isFile;

	public FilesDirectory(String path, boolean isFile, boolean _collapsed, List<FilesDirectory> children) {
		path = FileHelper.removeTrailingSlash(path);
		// Built from the normalised path before any backslash is appended, so getName sees the
		// path without it.
		File file = new File(path);
		// The backslash is appended only for directories, so file paths are stored exactly as the
		// helper returned them.
		this.path = (isFile ? path : (path + "\\"));
		// An empty file name falls back to the full stored path, which for a directory includes
		// the appended backslash.
		this.name = (file.getName().isEmpty() ? this.path : file.getName());
		this.collapsed = _collapsed;
		this.isFile = isFile;
		this.Children = children;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public List<FilesDirectory> getChildren() {
		return Children;
	}

	public boolean isFile() {
		return isFile;
	}

}
