package com.google.firebase.icing;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int allowShortcuts = 2130968618;
        public static final int contentProviderUri = 2130968774;
        public static final int corpusId = 2130968789;
        public static final int corpusVersion = 2130968790;
        public static final int defaultIntentAction = 2130968802;
        public static final int defaultIntentActivity = 2130968803;
        public static final int defaultIntentData = 2130968804;
        public static final int documentMaxAgeSecs = 2130968814;
        public static final int featureType = 2130968872;
        public static final int indexPrefixes = 2130968922;
        public static final int inputEnabled = 2130968924;
        public static final int noIndex = 2130969023;
        public static final int paramName = 2130969037;
        public static final int paramValue = 2130969038;
        public static final int perAccountTemplate = 2130969044;
        public static final int schemaOrgProperty = 2130969069;
        public static final int schemaOrgType = 2130969070;
        public static final int searchEnabled = 2130969075;
        public static final int searchLabel = 2130969078;
        public static final int sectionContent = 2130969080;
        public static final int sectionFormat = 2130969081;
        public static final int sectionId = 2130969082;
        public static final int sectionType = 2130969083;
        public static final int sectionWeight = 2130969084;
        public static final int semanticallySearchable = 2130969089;
        public static final int settingsDescription = 2130969090;
        public static final int sourceClass = 2130969109;
        public static final int subsectionSeparator = 2130969135;
        public static final int toAddressesSection = 2130969232;
        public static final int trimmable = 2130969248;
        public static final int userInputSection = 2130969252;
        public static final int userInputTag = 2130969253;
        public static final int userInputValue = 2130969254;

        private attr() {
        }
    }

    public static final class id {
        public static final int contact = 2131296420;
        public static final int date = 2131296434;
        public static final int demote_common_words = 2131296444;
        public static final int demote_rfc822_hostnames = 2131296445;
        public static final int email = 2131296458;
        public static final int html = 2131296490;
        public static final int icon_uri = 2131296494;
        public static final int index_entity_types = 2131296497;
        public static final int instant_message = 2131296500;
        public static final int intent_action = 2131296501;
        public static final int intent_activity = 2131296502;
        public static final int intent_data = 2131296503;
        public static final int intent_data_id = 2131296504;
        public static final int intent_extra_data = 2131296505;
        public static final int large_icon_uri = 2131296510;
        public static final int match_global_nicknames = 2131296519;
        public static final int omnibox_title_section = 2131296579;
        public static final int omnibox_url_section = 2131296580;
        public static final int plain = 2131296592;
        public static final int rfc822 = 2131296600;
        public static final int text1 = 2131296666;
        public static final int text2 = 2131296667;
        public static final int thing_proto = 2131296680;
        public static final int url = 2131296705;

        private id() {
        }
    }

    public static final class styleable {
        public static final int[] AppDataSearch = new int[0];
        public static final int[] Corpus = {2130968774, 2130968789, 2130968790, 2130968814, 2130969044, 2130969070, 2130969089, 2130969248};
        public static final int Corpus_contentProviderUri = 0;
        public static final int Corpus_corpusId = 1;
        public static final int Corpus_corpusVersion = 2;
        public static final int Corpus_documentMaxAgeSecs = 3;
        public static final int Corpus_perAccountTemplate = 4;
        public static final int Corpus_schemaOrgType = 5;
        public static final int Corpus_semanticallySearchable = 6;
        public static final int Corpus_trimmable = 7;
        public static final int[] FeatureParam = {2130969037, 2130969038};
        public static final int FeatureParam_paramName = 0;
        public static final int FeatureParam_paramValue = 1;
        public static final int[] GlobalSearch = {2130968802, 2130968803, 2130968804, 2130969075, 2130969078, 2130969090};
        public static final int[] GlobalSearchCorpus = {2130968618};
        public static final int GlobalSearchCorpus_allowShortcuts = 0;
        public static final int[] GlobalSearchSection = {2130969080, 2130969083};
        public static final int GlobalSearchSection_sectionContent = 0;
        public static final int GlobalSearchSection_sectionType = 1;
        public static final int GlobalSearch_defaultIntentAction = 0;
        public static final int GlobalSearch_defaultIntentActivity = 1;
        public static final int GlobalSearch_defaultIntentData = 2;
        public static final int GlobalSearch_searchEnabled = 3;
        public static final int GlobalSearch_searchLabel = 4;
        public static final int GlobalSearch_settingsDescription = 5;
        public static final int[] IMECorpus = {2130968924, 2130969109, 2130969232, 2130969252, 2130969253, 2130969254};
        public static final int IMECorpus_inputEnabled = 0;
        public static final int IMECorpus_sourceClass = 1;
        public static final int IMECorpus_toAddressesSection = 2;
        public static final int IMECorpus_userInputSection = 3;
        public static final int IMECorpus_userInputTag = 4;
        public static final int IMECorpus_userInputValue = 5;
        public static final int[] Section = {2130968922, 2130969023, 2130969069, 2130969081, 2130969082, 2130969084, 2130969135};
        public static final int SectionFeature_featureType = 0;
        public static final int[] SectionFeature = {2130968872};
        public static final int Section_indexPrefixes = 0;
        public static final int Section_noIndex = 1;
        public static final int Section_schemaOrgProperty = 2;
        public static final int Section_sectionFormat = 3;
        public static final int Section_sectionId = 4;
        public static final int Section_sectionWeight = 5;
        public static final int Section_subsectionSeparator = 6;

        private styleable() {
        }
    }
}
