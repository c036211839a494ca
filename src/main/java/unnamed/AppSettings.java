/*
 * One shared, mutable instance whose public fields the rest of the app reads directly; four flags
 * default to true and the others to false.
 */
package unnamed;

/** The browser's settings, with their defaults. */
public class AppSettings {
	public static AppSettings instance = new AppSettings();

	public boolean adBlockEnabled = true;
	public boolean blockAdJump = true;
	public boolean sslWarningEnabled = true;
	public boolean hideHistoryInPrivacy = true;
	public boolean disableRedirect;
	public boolean directMode;
	public boolean trackLateRequests;
	public boolean logRequests;
	public boolean skipRequestFilter;
	public boolean strictMode;
	public boolean autoFit;
	public boolean hideWebViewWhileLoading;
	public boolean privacyEnabled;
	public boolean autoCompleteDisabled;
	public boolean hotwordSuggestDisabled;
	public boolean translateSuggestEnabled;
	public boolean searchHistoryHidden;
	public boolean clipboardSuggestDisabled;
	/**
	 * Appended to search addresses by SuggestionInputView, and compared with the from= code in
	 * WebViewBrowserController.
	 */
	public String searchFromCode = "1024x";

	public static AppSettings getInstance() {
		return instance;
	}

	public boolean isSslWarningEnabled() {
		return sslWarningEnabled;
	}
}
