package com.soltanor.cleaner.system.Object;

/**
 * An entry of the language picker: the name shown and the locale code applied.
 */
public class LanguageItem {
    private String languageName;
    private String langCode;
    private boolean chosen;

    public LanguageItem(String languageName, String langCode) {
        this.languageName = languageName;
        this.langCode = langCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getLangCode() {
        return langCode;
    }

    public boolean getChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }
}
