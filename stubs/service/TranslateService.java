package service;

import java.util.HashMap;

/**
 * Stand-in for the online translation service, which can't be reached here: it translates word by
 * word from its own small English-Chinese dictionary.
 */
public class TranslateService {
	public static TranslateService instance = new TranslateService();
	public HashMap<String, String> dictionary = new HashMap<String, String>();

	public TranslateService() {
		String[] pairs = "hello 你好 world 世界 good 好 morning 早上 weather 天气 news 新闻 book 书 music 音乐 translate 翻译"
				.split(" ");
		for (int i = 0; i < pairs.length; i += 2)
			dictionary.put(pairs[i], pairs[i + 1]);
	}

	public static TranslateService getInstance() {
		return instance;
	}

	/** Each known word translated and the others kept; null when no word is known. */
	public String translate(String text) {
		StringBuilder result = new StringBuilder();
		boolean known = false;
		for (String word : text.trim().split("\\s+")) {
			String translation = dictionary.get(word.toLowerCase());
			known |= translation != null;
			result.append(result.length() > 0 ? " " : "").append(translation != null ? translation : word);
		}
		return known ? result.toString() : null;
	}
}
