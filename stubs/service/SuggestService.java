package service;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the search engine's suggest and hot-word service, which can't be reached here: it
 * answers from its own small word list, most searched first.
 */
public class SuggestService {
	public static SuggestService instance = new SuggestService();
	public static final String[] WORDS = ("weather,news,example,exam results,football,music,movies,recipes,travel,"
			+ "translate,stocks,maps,games,books,phones,hotels,flights,jobs,health,science,history,art,cars,shopping")
			.split(",");

	public static SuggestService getInstance() {
		return instance;
	}

	public ArrayList<String> getHotwords() {
		return new ArrayList<String>(Arrays.asList(WORDS));
	}

	/** The listed words that start with the keyword; the best is wrapped in <strong>. */
	public ArrayList<String> suggest(String keyword) {
		ArrayList<String> words = new ArrayList<String>();
		for (String word : WORDS) {
			if (word.startsWith(keyword.toLowerCase()))
				words.add(words.isEmpty() ? "<strong>" + word + "</strong>" : word);
		}
		return words;
	}
}
