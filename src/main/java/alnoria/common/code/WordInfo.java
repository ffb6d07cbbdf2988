package alnoria.common.code;

/**
 * One row of a word list: a dictionary word, or a history or favorite entry with the type of the
 * dictionary it came from.
 */
public class WordInfo {
	public String sWord;
	public String sWordOrder;
	public String sPhonetic;
	public String sPhoneticOrder;
	/**
	 * For history and favorite rows, this is the dictionary the entry came from.
	 */
	public int iDictType;

	public String getWord() {
		return sWord;
	}
}
