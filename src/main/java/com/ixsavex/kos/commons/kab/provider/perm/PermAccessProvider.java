/*
 * Applies the rules of .perm files to KAB entries. Each line of a .perm file is one rule,
 * "mode:user:group:path" with the mode in octal digits, and its path is relative to the folder
 * that holds the .perm file. setAccess gives an entry that a rule names its permissions, user and
 * group, and leaves every other entry as it was.
 */
package com.ixsavex.kos.commons.kab.provider.perm;

import com.ixsavex.kos.commons.kab.KabAccessProvider;
import com.ixsavex.kos.commons.kab.KabEntry;
import com.ixsavex.kos.commons.kab.PermException;

import java.util.HashMap;
import java.util.Map;

public class PermAccessProvider implements KabAccessProvider {
	private final Map<String,String[]> rules = new HashMap<>();

	/**
	 * @param name the path of the .perm file in the KAB; its folder is the base of the rule paths
	 * @param contents the text of the .perm file
	 * @throws PermException if a line isn't a valid rule
	 */
	public void addPermFileContents(String name, String contents) {
		int idx = name.lastIndexOf('/');
		String folder = idx > 0 ? name.substring(0, idx + 1) : "";
		for (String line : contents.split("\\R")) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] parts = line.split(":", 4);
			if (parts.length != 4 || parts[3].isEmpty() || !parts[0].matches("[0-7]{1,4}")) {
				throw new PermException("Invalid permission rule in " + name + ": " + line);
			}
			rules.put(folder + parts[3], parts);
		}
	}

	@Override
	public void setAccess(KabEntry entry) {
		String[] rule = rules.get(entry.getPath());
		if (rule != null) {
			entry.setPermissions((short)Integer.parseInt(rule[0], 8));
			entry.setUser(rule[1]);
			entry.setGroup(rule[2]);
		}
	}
}
