// Stand-in for the Bukkit API's chat colours; not the real API.
package org.bukkit;

/**
 * Minecraft's colour codes, as the section sign and one character.
 */
public enum ChatColor {
	/**
	 * Only two colours here, unlike Bukkit's full set.
	 */
	RED('c'), GRAY('7');

	private static final char SECTION = '\u00A7';
	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "" + SECTION + code;
	}

	/**
	 * Turns altChar followed by a colour or format code into that code.
	 */
	public static String translateAlternateColorCodes(char altChar, String text) {
		char[] chars = text.toCharArray();
		for(int i = 0; i < chars.length - 1; i++) {
			if(chars[i] == altChar && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(chars[i + 1])) > -1) {
				chars[i] = SECTION;
				chars[i + 1] = Character.toLowerCase(chars[i + 1]);
			}
		}
		return new String(chars);
	}
}
