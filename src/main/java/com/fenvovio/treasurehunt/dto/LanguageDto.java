package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * A language the games are offered in, as listed by the server and cached in SQLite. Shown in
 * the language wheel: the identifier is the language code, the description its display name.
 */
public class LanguageDto implements Serializable, DropDownItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Language code, e.g. "en".
	 */
	private String language;
	/**
	 * Display name, e.g. "English".
	 */
	private String description;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getIdentifier() {
		return language;
	}
}
