package dalrodor.player;

import static dalrodor.player.state.PlayerState.defaultLanguage;
import static dalrodor.player.state.PlayerState.systemLanguage;

class LocaleResolver {
    LocaleResolver(String lang) {
        switch (lang) {
            case "th":
            case "th_TH":
                defaultLanguage = "tha";
                break;
            case "tr":
            case "tr_TR":
                defaultLanguage = "tur";
                break;
            case "sv":
            case "sv_SE":
                defaultLanguage = "swe";
                break;
            case "sk":
            case "sk_SK":
                defaultLanguage = "slo";
                break;
            case "ru":
            case "ru_RU":
                defaultLanguage = "rus";
                break;
            case "pt_BR":
                defaultLanguage = "bra";
                break;
            case "pt":
            case "pt_PT":
            case "pt_PT_EURO":
                defaultLanguage = "por";
                break;
            case "pl":
            case "pl_PL":
                defaultLanguage = "pol";
                break;
            case "no":
            case "no_NO":
            case "no_NO_NY":
            case "nb":
            case "nb_NO":
            case "nn":
            case "nn_NO":
                defaultLanguage = "nor";
                systemLanguage = "no";
                break;
            case "nl":
            case "nl_BE":
            case "nl_BE_EURO":
            case "nl_NL":
            case "nl_NL_EURO":
                defaultLanguage = "dut";
                break;
            case "ko":
            case "ko_KR":
                defaultLanguage = "kor";
                break;
            case "ja":
            case "ja_JP":
                defaultLanguage = "jpn";
                break;
            case "it":
            case "it_IT":
            case "it_CH":
            case "it_IT_EURO":
                defaultLanguage = "ita";
                break;
            case "hu":
            case "hu_HU":
                defaultLanguage = "hun";
                break;
            case "fr":
            case "fr_BE":
            case "fr_BE_EURO":
            case "fr_CA":
            case "fr_CH":
            case "fr_FR":
            case "fr_FR_EURO":
            case "fr_LU":
            case "fr_LU_EURO":
                defaultLanguage = "fre";
                break;
            case "fi":
            case "fi_FI":
            case "fi_FI_EURO":
                defaultLanguage = "fin";
                break;
            case "es":
            case "es_BO":
            case "es_AR":
            case "es_CL":
            case "es_CO":
            case "es_CR":
            case "es_DO":
            case "es_EC":
            case "es_ES":
            case "es_ES_EURO":
            case "es_GT":
            case "es_HN":
            case "es_MX":
            case "es_NI":
            case "es_PA":
            case "es_PE":
            case "es_PR":
            case "es_PY":
            case "es_SV":
            case "es_UY":
            case "es_VE":
                defaultLanguage = "spn";
                break;
            case "el":
            case "el_GR":
                defaultLanguage = "gre";
                break;
            case "de":
            case "de_AT":
            case "de_AT_EURO":
            case "de_BE":
            case "de_CH":
            case "de_DE":
            case "de_DE_EURO":
            case "de_LI":
            case "de_LU":
            case "de_LU_EURO":
                defaultLanguage = "ger";
                break;
            case "da":
            case "da_DK":
                defaultLanguage = "dan";
                break;
            case "cs":
            case "cs_CZ":
                defaultLanguage = "cze";
                break;
            case "zh_TW":
            case "zh_TW_#Hant":
            case "zh":
            case "zh_HK":
            case "zh_MO":
                defaultLanguage = "twn";
                systemLanguage = "zh_TW";
                break;
            case "zh_CN":
            case "zh_CN_#Hans":
                defaultLanguage = "chn";
                systemLanguage = "zh_CN";
                break;
            case "ar":
            case "ar_AE":
            case "ar_BH":
            case "ar_DZ":
            case "ar_EG":
            case "ar_IQ":
            case "ar_JO":
            case "ar_KW":
            case "ar_LB":
            case "ar_LY":
            case "ar_MA":
            case "ar_OM":
            case "ar_QA":
            case "ar_SA":
            case "ar_SD":
            case "ar_SY":
            case "ar_TN":
            case "ar_YE":
                defaultLanguage = "ara";
                break;
            default:
                defaultLanguage = "eng";
                break;
        }
    }
}
