/*
 * Holds a fixed list of country entries, built once when the class is first initialized, in the
 * order of the add calls below. Codes are not unique: several codes appear more than once with
 * different display names, for example different languages for one country, so the display name is
 * what tells entries apart.
 */
package com.norvaria.headlines.activity.news;

import java.util.ArrayList;
import java.util.List;

public class CountryCodes {

    /**
     * Public, static and mutable: every caller shares this one list, so a change made by one
     * caller is seen by all. It is not sorted here. Sorting it with Country's compareTo orders by
     * display name using UTF-16 code units, so Latin-script names come before Greek, Cyrillic,
     * Arabic and CJK ones. E.g. 'Australia' comes before 'Ελλάδα (Greece)' because 0x41 < 0x395.
     */
    public static List<Country> COUNTRIES = new ArrayList<>();

    static {
        COUNTRIES.add(new Country("GR", "Ελλάδα (Greece)"));
        COUNTRIES.add(new Country("MA", "Maroc"));
        COUNTRIES.add(new Country("AU", "Australia"));
        // Some names, such as this one, end with a space. The space is part of the string, so it
        // shows in toString and takes part in comparisons.
        COUNTRIES.add(new Country("CN", "中国 (China) "));
        COUNTRIES.add(new Country("BW", "Botswana"));
        COUNTRIES.add(new Country("GB", "U.K."));
        COUNTRIES.add(new Country("PH", "Philippines"));
        COUNTRIES.add(new Country("NA", "Namibia"));
        // CH appears again below with another name, and so do other codes such as UA, IN, CA, US
        // and IL. Any match by code can therefore find more than one entry.
        COUNTRIES.add(new Country("CH", "Schweiz"));
        COUNTRIES.add(new Country("CU", "Cuba"));
        COUNTRIES.add(new Country("IL", "ישראל (Israel)"));
        COUNTRIES.add(new Country("SI", "Slovenija"));
        COUNTRIES.add(new Country("GH", "Ghana"));
        // This code is lower-case, unlike the rest. getLowerCode lower-cases every code, so read
        // through it this one has the same form as the others.
        COUNTRIES.add(new Country("me", "العالم العربي (Arabic)"));
        COUNTRIES.add(new Country("CZ", "Česká republika"));
        COUNTRIES.add(new Country("US", "U.S."));
        COUNTRIES.add(new Country("NG", "Nigeria"));
        COUNTRIES.add(new Country("VE", "Venezuela"));
        COUNTRIES.add(new Country("SG", "Singapore"));
        COUNTRIES.add(new Country("MX", "México"));
        COUNTRIES.add(new Country("MY", "Malaysia"));
        COUNTRIES.add(new Country("HK", "香港 (Hong Kong) "));
        COUNTRIES.add(new Country("SE", "Sverige"));
        COUNTRIES.add(new Country("BR", "Brasil"));
        COUNTRIES.add(new Country("KR", "한국 (Korea) "));
        COUNTRIES.add(new Country("AE", "الإمارات (UAE)"));
        COUNTRIES.add(new Country("CH", "Suisse"));
        COUNTRIES.add(new Country("SN", "Sénégal"));
        COUNTRIES.add(new Country("UA", "Україна / українська (Ukraine)"));
        COUNTRIES.add(new Country("ET", "Ethiopia"));
        COUNTRIES.add(new Country("CO", "Colombia"));
        COUNTRIES.add(new Country("TZ", "Tanzania"));
        COUNTRIES.add(new Country("IN", "తెలుగు (India)"));
        COUNTRIES.add(new Country("IN", "हिन्दी (India)"));
        COUNTRIES.add(new Country("CA", "Canada English"));
        COUNTRIES.add(new Country("RS", "Србија (Serbia)"));
        COUNTRIES.add(new Country("BD", "বাংলাদেশ (Bangladesh)"));
        COUNTRIES.add(new Country("AT", "Österreich"));
        COUNTRIES.add(new Country("NZ", "New Zealand"));
        COUNTRIES.add(new Country("AR", "Argentina"));
        COUNTRIES.add(new Country("PT", "Portugal"));
        COUNTRIES.add(new Country("ZW", "Zimbabwe"));
        COUNTRIES.add(new Country("UG", "Uganda"));
        COUNTRIES.add(new Country("BE", "België"));
        COUNTRIES.add(new Country("IE", "Ireland"));
        COUNTRIES.add(new Country("PK", "Pakistan"));
        COUNTRIES.add(new Country("UA", "Украина / русский (Ukraine)"));
        COUNTRIES.add(new Country("LB", "لبنان (Lebanon)"));
        COUNTRIES.add(new Country("KE", "Kenya"));
        COUNTRIES.add(new Country("JP", "日本 (Japan) "));
        COUNTRIES.add(new Country("PE", "Perú"));
        COUNTRIES.add(new Country("TH", "ประเทศไทย (Thailand)"));
        COUNTRIES.add(new Country("RU", "Россия (Russia)"));
        COUNTRIES.add(new Country("BG", "България (Bulgaria)"));
        COUNTRIES.add(new Country("TR", "Türkiye"));
        COUNTRIES.add(new Country("SK", "Slovensko"));
        COUNTRIES.add(new Country("RO", "România"));
        COUNTRIES.add(new Country("PL", "Polska"));
        COUNTRIES.add(new Country("NO", "Norge"));
        COUNTRIES.add(new Country("NL", "Nederland"));
        COUNTRIES.add(new Country("HU", "Magyarország"));
        COUNTRIES.add(new Country("LT", "Lietuva"));
        COUNTRIES.add(new Country("LV", "Latvija"));
        COUNTRIES.add(new Country("IT", "Italia"));
        COUNTRIES.add(new Country("IL", "Israel English"));
        COUNTRIES.add(new Country("ID", "Indonesia"));
        COUNTRIES.add(new Country("FR", "France"));
        COUNTRIES.add(new Country("ES", "España"));
        COUNTRIES.add(new Country("DE", "Deutschland"));
        COUNTRIES.add(new Country("EG", "مصر (Egypt)"));
        COUNTRIES.add(new Country("TW", "台灣 (Taiwan) "));
        COUNTRIES.add(new Country("SA", "السعودية (KSA)"));
        COUNTRIES.add(new Country("VN", "Việt Nam (Vietnam)"));
        COUNTRIES.add(new Country("CL", "Chile"));
        COUNTRIES.add(new Country("CA", "Canada Français"));
        COUNTRIES.add(new Country("IN", "മലയാളം (India)"));
        COUNTRIES.add(new Country("ZA", "South Africa"));
        COUNTRIES.add(new Country("US", "Estados Unidos"));
        COUNTRIES.add(new Country("IN", "India"));
    }
}
