package com.obnevo.puzzlefeedblind.util;

import java.util.Vector;

/**
 * Splits a word into syllable pieces: a break goes before a consonant that is followed by a vowel
 * (ro-bot, vic-tor, мо-ло-ко), once the piece before it holds a vowel and two letters. The pieces
 * carry no hyphen; the caller adds it.
 */
public class Hyphenator {
	private static final String VOWELS = "aeiouyäöüéèêëàâîïôûùáíóúæœаеёиоуыэюяії";
	/** Letters that never start a piece. */
	private static final String NO_START = "ьъй";

	private static boolean isVowel(char c) {
		return VOWELS.indexOf(Character.toLowerCase(c)) >= 0;
	}

	public Vector<String> hyphenateWord(String word) {
		Vector<String> res = new Vector<String>();
		int start = 0;
		boolean vowel = false;
		for (int i = 0; i + 1 < word.length(); i++) {
			char c = word.charAt(i);
			if (isVowel(c)) {
				vowel = true;
			} else if (vowel && i - start >= 2 && Character.isLetter(c)
					&& NO_START.indexOf(Character.toLowerCase(c)) < 0 && isVowel(word.charAt(i + 1))) {
				res.add(word.substring(start, i));
				start = i;
				vowel = false;
			}
		}
		res.add(word.substring(start));
		return res;
	}
}
