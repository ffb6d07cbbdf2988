package alnoria.common.code;

/**
 * App-wide switches and tables: the ad flags, the accent folding that builds WordOrder, and the
 * resource id lookup every class goes through.
 */
public class Const {
	public static boolean SHOW_AD = true;
	public static boolean PAID_FOR_AD = false;

	// Regular expressions and their replacements: Slovak accented letters of both cases folded to
	// plain letters, as tbl_Word.WordOrder holds them.
	public static String[] SpecialChar = {
		"[áä]", "č", "ď", "é", "í", "ĺ", "ľ", "ň", "ó", "ô", "ŕ", "š", "ť", "ú", "ý", "ž",
		"[ÁÄ]", "Č", "Ď", "É", "Í", "Ĺ", "Ľ", "Ň", "Ó", "Ô", "Ŕ", "Š", "Ť", "Ú", "Ý", "Ž" };
	/**
	 * NormalizeChar[i] replaces each match of SpecialChar[i], so both arrays must keep the same
	 * length and order. ĺ and ľ both fold to l, and ó and ô both fold to o.
	 */
	public static String[] NormalizeChar = {
		"a", "c", "d", "e", "i", "l", "l", "n", "o", "o", "r", "s", "t", "u", "y", "z",
		"A", "C", "D", "E", "I", "L", "L", "N", "O", "O", "R", "S", "T", "U", "Y", "Z" };

	public static int GetResource(int iResId) {
		return iResId;
	}
}
