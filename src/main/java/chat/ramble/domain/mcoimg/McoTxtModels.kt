package chat.ramble.domain.mcoimg

/**
 * Bundled generation-0 set of [McoTxtModel] instances.
 */
internal object McoTxtModels {

    /**
     * The generation-0 models, one per alphabet.
     */
    val generation0: List<McoTxtModel> = listOf(
        // English: basic Latin alphabet.
        McoTxtModel(
            " odailrmytcpwsfghbnekuvx1j3284z5",
            "q6790",
            "hmti",
            " stm",
            listOf(
                "tais", "nr u", " oea", "ntl ", "nts ", "lo e", "e no", "eo a", " oes",
                " hoe", "ohae", "es o", "eia ", " teh", " ori", " ohe", "eaoi", "euoa",
                "g ie", " rsn", "e si", "ts r", "ei4a", " tpi", "0 52", "uoae", " 06d",
                " 250", " m60", " 046", "ezyi", " 062", "u mt", " 098", " lcr", " 6d9", " 0m9",
            ),
            "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz",
        ),
        // Russian (Cyrillic).
        McoTxtModel(
            " смуркелниятбдвгчазоыпйхжшюьэщцф",
            "123ё4587690ъ",
            "пн д",
            " т1к",
            listOf(
                "нпсв", "те о", " еоа", " тдж", "оаеи", "оа и", " тнр",
                "иьое", "аоеи", " тнл", " тзл", "оа ь", "орые", "аоеи",
                " еао", "одаи", "етаи", " лкт", "а ни", " тдв",
                " йшл", "ориа", " тчк", "о ау", "енди", "еиак",
                " тчс", " нкс", "ткнл", "еаёи", "иеа ", "иоле",
                " 014", " 052", " 032", " тмл", " 035", " 056",
                " 602", " 705", " 580", " 905", " 0мк", "еяёи",
            ),
            "ЁёАаБбВвГгДдЕеЖжЗзИиЙйКкЛлМмНнОоПпРрСсТтУуФфХхЦцЧчШшЩщЪъЫыЬьЭэЮюЯя",
        ),
        // French. Accented vowels + oe/ae/c-cedilla.
        McoTxtModel(
            " utcmrloieasnvpéjbdghfqyçàk2x15z",
            "4w376è08ê9ôîùûüëœâæïÿ",
            "bstc",
            " aen",
            listOf(
                "dpls", "r ti", " eio", "ohea", "eaoi", " eao",
                "eal ", "nuir", " snr", " snr", "i ns", " tea",
                " tes", "eoia", "aoer", "t ep", "eoua", "oile",
                "ei u", "eran", "eoa ", "ario", "u qr", " eot",
                "auo ", " esa", " eai", " 019", " eto", " 317",
                " 092", " aei", " 943", "ieao", " 348", "310 ",
                " 824", "srtm", " 067", " 6mf", "tmv ", " afe",
                "tlp ", "ntlc", " esa", "r es", "r es", "l es",
                "i es", " esa", " esa", " esa", " esa",
            ),
            "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZzÀàÂâÆæÇçÈèÉéÊêËëÎîÏïÔôÙùÛûÜüŒœŸÿ",
        ),
        // German. ä/ö/ü/ß umlauts + capital ẞ.
        McoTxtModel(
            " stbhoglimnruwkfecadzpüvjöä132y5",
            "94678ßx0q",
            "gmhd",
            " bda",
            listOf(
                "admi", " tec", " eat", "eia ", " aet", "rinp", "eur ",
                "lei ", "ncet", "oeia", " dea", " ega", "stnr", "eiao",
                "eoa ", "ea r", "nr i", "hko ", "unlc", "ea i", "uet ",
                "sepf", "ßrbc", "oeiu", "eaou", "nrlg", "täun", " 012",
                " 108", " 073", "t eo", " 0h7", " h08", " 706", " 136",
                " 314", " 136", "e ti", " ite", " 067", "u ts",
            ),
            "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZzÄäÖöÜüẞß",
        ),
        // Italian. Accented vowels.
        McoTxtModel(
            " tlmpuircsgveoandbhzfqè1324wk768",
            "5yàì9ò0ùjéxíóú",
            "bcsi",
            " iar",
            listOf(
                "asdc", "eiot", "a ei", "eiao", "eosr", "onta",
                " oan", "eaio", "oihe", "eati", "igra", "eaoi",
                " rns", " nrp", " nlr", "o at", "aioe", "ueia",
                "oeia", "iazo", "aieo", "ut r", " oai", " 02a",
                " b3h", " 089", " 95h", "ia e", " iru", "3 f5",
                " 185", " 6bf", " 016", "t gs", " oai", " ano",
                " o12", " eoa", " 026", " oai", "no a", " oai",
                " cud", " oai", " oai", " oai",
            ),
            "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZzÀàÈèÉéÌìÍíÒòÓóÙùÚú",
        ),
        // Ukrainian (Cyrillic with Є/І/Ї/Ґ).
        McoTxtModel(
            " ксрімунзблдоияаетвшчйгпжюцхєщфї",
            "23ь14586709ґ",
            " тнд",
            " 501",
            listOf(
                "пвнт", "оаиу", "тьяп", "оаеи", " днл", "оа е",
                " втл", "аоеі", "а ні", "уаоі", "еьия", "оаеу",
                " мвд", " втс", " ктв", " нтл", " нрм", "аиоь",
                " аиі", "иоеу", "иаео", " нто", "оаір", "роіе",
                "ен и", " єтв", "еіюя", " оит", " тмд", "оеау",
                "іоат", " хїн", " 260", " 230", " нкс", "20 5",
                " 370", " в02", "0 62", "8 23", " 0км", " 0км",
                "6 9г", " оан",
            ),
            "ЄєІіЇїАаБбВвГгДдЕеЖжЗзИиЙйКкЛлМмНнОоПпРрСсТтУуФфХхЦцЧчШшЩщЬьЮюЯяҐґ",
        ),
        // Belarusian (Cyrillic with Ё/І/Ў).
        McoTxtModel(
            " клмсервнядутчопзыйгбжашюхьэ2фц1",
            "4ё3685709іў",
            " тне",
            " т27",
            listOf(
                "нпвс", "ао л", "оь а", "о еа", "т ео", " тнр",
                "оаеу", " аео", "аоеу", " тзн", "еоау", " тжс",
                "оа ь", "еатн", " дбт", "орае", "а но", " йлт",
                " ткс", "орда", "оыур", "енуа", " лст", "еьат",
                "ч тд", "о аз", " ншт", "ткфв", " 204", "оафу",
                "еавы", "05 1", " 580", " тмо", " 024", " 879",
                "6 5о", " 06с", " 625", "0 25", "0 м3", " оеа",
                " оеа",
            ),
            "ЁёІіЎўАаБбВвГгДдЕеЖжЗзЙйКкЛлМмНнОоПпРрСсТтУуФфХхЦцЧчШшЫыЬьЭэЮюЯя",
        ),
    )
}
