/*
 * Describes one archive entry: its path and the name derived from it, its byte offset and length
 * within the archive, flag bits, owner and permissions, and tree links to parent and children.
 * Content is read by asking the owning archive file for a stream over this entry.
 */
package com.ixsavex.kos.commons.kab;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixsavex.kos.commons.util.convert.Convert;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Setter
@Getter
public class KabEntry {
	protected static final int FLAG_DIR = 1 << 0;
	protected static final int FLAG_ENCRYPTED = 1 << 1;
	@JsonIgnore
	private String path;
	private String name;
	private int offset;
	private int len;
	private int flags;
	private String user;
	private String group;
	private short permissions;
	@JsonIgnore
	private KabEntry parent;
	private List<KabEntry> children;
	@JsonIgnore
	private KabFile kabFile;

	protected KabEntry(String path, int offset, int flags) {
		setPath(path);
		this.offset = offset;
		this.flags = flags;
	}

	public void setPath(String path) {
		this.path = path;
		// The name is the part after the last slash, so "a/b/c" gives "c". A path with no slash,
		// or whose only slash is at index 0, keeps the whole path as its name, so "/x" stays "/x".
		int idx = path.lastIndexOf('/');
		if (idx > 0) {
			this.name = path.substring(idx + 1);
		} else {
			this.name = path;
		}
	}

	protected void end(final long offsetToEnd) {
		// The length is the distance from this entry's offset to the given end offset, so offset
		// 100 and end 164 give 64.
		this.len = Convert.toInt(offsetToEnd - offset);
	}

	protected void addChild(KabEntry child) {
		// The children list is created lazily, so a leaf entry has a null list.
		if (children == null)
			children = new LinkedList<KabEntry>();

		children.add(child);
	}

	public InputStream getInputStream() {
		return kabFile.getInputStream(this);
	}

	public boolean isDir() {
		return ((flags & FLAG_DIR) != 0);
	}

	public boolean isEncrypted() {
		return ((flags & FLAG_ENCRYPTED) != 0);
	}

}
