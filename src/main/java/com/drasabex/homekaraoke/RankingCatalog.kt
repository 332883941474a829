/*
 * Builds the built-in karaoke rankings for each category from "title|artist" strings, giving every
 * song a rank, a code made of the category's prefix plus the zero-padded rank, and a video id
 * looked up under the key "CATEGORY_NAME-rank". The first fifty songs per category come from the
 * table here, and the expanded entries are appended from rank 51 onward. The lookup helpers check
 * a typed code against a fixed pattern and then search any rankings map for a song with that exact
 * code. withFallbackFixedSongCodes fills in missing video ids and codes on songs from another
 * source. completeRanking puts supplied songs ahead of the built-ins, drops duplicates and cuts
 * the result to fifty.
 */
package com.drasabex.homekaraoke

import java.util.Locale

/**
 * The whole string must match: a digit from 1 to 6 followed by exactly three digits, for example
 * "1007". In Java regex, \d without the Unicode flag accepts only ASCII 0-9, so full-width digits
 * are rejected.
 */
private val FixedSongCodePattern = Regex("""[1-6]\d{3}""")

/**
 * Each list position sets the rank: the first string is rank 1 and the fiftieth is rank 50.
 * Reordering or inserting an entry therefore changes the rank, song code and video-id key of every
 * song after it.
 */
private val topFiftyBuiltInRankings: Map<RankingCategory, List<RankingSong>> = mapOf(
    RankingCategory.MANDARIN to ranking(
        RankingCategory.MANDARIN,
        listOf(
            "告白氣球|周杰倫",
            "晴天|周杰倫",
            "稻香|周杰倫",
            "不能說的秘密|周杰倫",
            "七里香|周杰倫",
            "夜曲|周杰倫",
            "以後別做朋友|周興哲",
            "怎麼了|周興哲",
            "你，好不好？|周興哲",
            "如果雨之後|周興哲",
            "演員|薛之謙",
            "天外來物|薛之謙",
            "其實都沒有|楊宗緯",
            "洋蔥|楊宗緯",
            "那些年|胡夏",
            "小幸運|田馥甄",
            "寂寞寂寞就好|田馥甄",
            "你就不要想起我|田馥甄",
            "光年之外|G.E.M.鄧紫棋",
            "泡沫|G.E.M.鄧紫棋",
            "倒數|G.E.M.鄧紫棋",
            "句號|G.E.M.鄧紫棋",
            "這世界那麼多人|莫文蔚",
            "盛夏光年|五月天",
            "倔強|五月天",
            "突然好想你|五月天",
            "知足|五月天",
            "我不願讓你一個人|五月天",
            "修煉愛情|林俊傑",
            "江南|林俊傑",
            "可惜沒如果|林俊傑",
            "她說|林俊傑",
            "醉赤壁|林俊傑",
            "會呼吸的痛|梁靜茹",
            "可惜不是你|梁靜茹",
            "勇氣|梁靜茹",
            "分手快樂|梁靜茹",
            "我懷念的|孫燕姿",
            "遇見|孫燕姿",
            "開始懂了|孫燕姿",
            "末班車|蕭煌奇",
            "你不知道的事|王力宏",
            "心跳|王力宏",
            "愛很簡單|陶喆",
            "普通朋友|陶喆",
            "愛我還是他|陶喆",
            "安靜|周杰倫",
            "我們的歌|王力宏",
            "第一次愛的人|王心凌",
            "愛你|王心凌"
        )
    ),
    RankingCategory.TAIWANESE to ranking(
        RankingCategory.TAIWANESE,
        listOf(
            "愛拚才會贏|葉啟田",
            "浪子回頭|茄子蛋",
            "追追追|黃妃",
            "家後|江蕙",
            "酒後的心聲|江蕙",
            "落雨聲|江蕙",
            "夢中的情話|江蕙、阿杜",
            "無言花|黃乙玲",
            "人生的歌|葉啟田",
            "雨傘情|黃乙玲",
            "甲你攬牢牢|謝金燕",
            "造飛機|謝金燕",
            "姊妹|謝金燕",
            "你是我的兄弟|陳雷",
            "等無人|黃思婷",
            "雪中紅|高勝美",
            "望春風|鄧麗君",
            "小雨小雨|黃乙玲",
            "心事誰人知|王識賢",
            "一支小雨傘|洪榮宏",
            "舞女|韓寶儀",
            "愛情限時批|江蕙、伍佰",
            "風吹風吹|林強",
            "世界第一等|伍佰",
            "挪威的森林|伍佰",
            "白鷺鷥|曾心梅",
            "甘願|孫淑媚",
            "伴|孫淑媚",
            "傷心的人更傷心|江蕙",
            "炮仔聲|陳雷",
            "安平晚渡|文夏",
            "黃昏的故鄉|文夏",
            "媽媽請你也保重|鄧麗君",
            "港都夜雨|文夏",
            "思念故鄉|黃乙玲",
            "愛情的騙子我問你|陳小雲",
            "車站|張秀卿",
            "情字這條路|江蕙",
            "女人的勇氣|江蕙",
            "台北夜雨|陳一郎",
            "成功一定要有我|葉啟田",
            "歡喜就好|陳雷",
            "一生只有你|陳雷",
            "愛情一陣風|葉啟田",
            "相思雨|黃乙玲",
            "苦海女神龍|蔡幸娟",
            "請你著保重|蔡小虎",
            "心愛的再會啦|茄子蛋",
            "閣愛你一擺|茄子蛋",
            "無情的夢|江蕙"
        )
    ),
    RankingCategory.DUET to ranking(
        RankingCategory.DUET,
        listOf(
            "你最珍貴|張學友、高慧君",
            "小酒窩|林俊傑、蔡卓妍",
            "只對你有感覺|飛輪海、田馥甄",
            "屋頂|吳宗憲、溫嵐",
            "今天你要嫁給我|陶喆、蔡依林",
            "好心分手|王力宏、盧巧音",
            "廣島之戀|莫文蔚、張洪量",
            "明明很愛你|品冠、梁靜茹",
            "被風吹過的夏天|林俊傑、金莎",
            "期待愛|林俊傑、金莎",
            "你是我心內的一首歌|王力宏、Selina",
            "讓我取暖|王力宏、彭羚",
            "戀愛頻率|許慧欣、許志安",
            "戀愛達人|羅志祥、小S",
            "不得不愛|潘瑋柏、弦子",
            "不得不愛你|潘瑋柏、弦子",
            "珊瑚海|周杰倫、Lara",
            "千年之戀|信、戴愛玲",
            "花好月圓夜|任賢齊、楊千嬅",
            "有一點動心|張信哲、劉嘉玲",
            "製造浪漫|鄭中基、陳慧琳",
            "相思風雨中|張學友、湯寶如",
            "片片楓葉情|張學友、柳影虹",
            "流言|周慧敏、林隆璇",
            "選擇|林子祥、葉蒨文",
            "相逢何必曾相識|蔣志光、韋綺姍",
            "再見亦是朋友|曾航生、何婉盈",
            "現代愛情故事|許秋怡、張智霖",
            "戀愛症候群|黃舒駿、林隆璇",
            "我想更懂你|潘瑋柏、蘇芮",
            "你是我最深愛的人|伍思凱、彭佳慧",
            "那一年|任賢齊、舒淇",
            "別讓我一個人醉|姜育恆、李翊君",
            "慢慢喜歡你|莫文蔚、李榮浩",
            "有你有我|陳奕迅、楊千嬅",
            "愛情|莫文蔚、張洪量",
            "我不夠愛你|劉德華、陳慧琳",
            "我愛你|郭富城、王菲",
            "風繼續吹|張國榮、梅艷芳",
            "誰明浪子心|王傑、趙學而",
            "鐵血丹心|羅文、甄妮",
            "世間始終你好|羅文、甄妮",
            "千千闋歌|陳慧嫻、張學友",
            "祈禱|王傑、葉歡",
            "問|陳淑樺、李宗盛",
            "當愛已成往事|李宗盛、林憶蓮",
            "愛的代價|李宗盛、林憶蓮",
            "你是我兄弟|庾澄慶、伊能靜",
            "心願便利貼|吳忠明、元若藍",
            "私奔到月球|五月天、陳綺貞"
        )
    ),
    RankingCategory.ENGLISH to ranking(
        RankingCategory.ENGLISH,
        listOf(
            "Shape of You|Ed Sheeran",
            "Perfect|Ed Sheeran",
            "Thinking Out Loud|Ed Sheeran",
            "Photograph|Ed Sheeran",
            "Someone Like You|Adele",
            "Rolling in the Deep|Adele",
            "Easy on Me|Adele",
            "Hello|Adele",
            "All of Me|John Legend",
            "Just the Way You Are|Bruno Mars",
            "When I Was Your Man|Bruno Mars",
            "Grenade|Bruno Mars",
            "Uptown Funk|Mark Ronson、Bruno Mars",
            "Love Yourself|Justin Bieber",
            "Sorry|Justin Bieber",
            "Stay|The Kid LAROI、Justin Bieber",
            "What Makes You Beautiful|One Direction",
            "Story of My Life|One Direction",
            "Viva La Vida|Coldplay",
            "Yellow|Coldplay",
            "Fix You|Coldplay",
            "A Sky Full of Stars|Coldplay",
            "Counting Stars|OneRepublic",
            "Apologize|OneRepublic",
            "Demons|Imagine Dragons",
            "Believer|Imagine Dragons",
            "Radioactive|Imagine Dragons",
            "Memories|Maroon 5",
            "Sugar|Maroon 5",
            "Girls Like You|Maroon 5",
            "Payphone|Maroon 5、Wiz Khalifa",
            "The One That Got Away|Katy Perry",
            "Roar|Katy Perry",
            "Firework|Katy Perry",
            "Wrecking Ball|Miley Cyrus",
            "Havana|Camila Cabello",
            "Señorita|Shawn Mendes、Camila Cabello",
            "Until I Found You|Stephen Sanchez",
            "Dancing With Your Ghost|Sasha Alex Sloan",
            "I Like Me Better|Lauv",
            "Attention|Charlie Puth",
            "We Don't Talk Anymore|Charlie Puth、Selena Gomez",
            "See You Again|Wiz Khalifa、Charlie Puth",
            "A Thousand Years|Christina Perri",
            "The Power of Love|Celine Dion",
            "My Heart Will Go On|Celine Dion",
            "Because You Loved Me|Celine Dion",
            "Top of the World|Carpenters",
            "Yesterday Once More|Carpenters",
            "Can't Help Falling in Love|Elvis Presley"
        )
    ),
    RankingCategory.JAPANESE to ranking(
        RankingCategory.JAPANESE,
        listOf(
            "Lemon|米津玄師",
            "馬と鹿|米津玄師",
            "打上花火|DAOKO、米津玄師",
            "アイドル|YOASOBI",
            "夜に駆ける|YOASOBI",
            "群青|YOASOBI",
            "怪物|YOASOBI",
            "勇者|YOASOBI",
            "マリーゴールド|あいみょん",
            "裸の心|あいみょん",
            "君はロックを聴かない|あいみょん",
            "ハルノヒ|あいみょん",
            "Pretender|Official髭男dism",
            "Subtitle|Official髭男dism",
            "I LOVE...|Official髭男dism",
            "宿命|Official髭男dism",
            "ドライフラワー|優里",
            "ベテルギウス|優里",
            "シャッター|優里",
            "怪獣の花唄|Vaundy",
            "踊り子|Vaundy",
            "裸の勇者|Vaundy",
            "新時代|Ado",
            "うっせぇわ|Ado",
            "唱|Ado",
            "逆光|Ado",
            "残響散歌|Aimer",
            "カタオモイ|Aimer",
            "蝶々結び|Aimer",
            "青のすみか|キタニタツヤ",
            "廻廻奇譚|Eve",
            "ドラマツルギー|Eve",
            "世界が終るまでは…|WANDS",
            "負けないで|ZARD",
            "揺れる想い|ZARD",
            "そばかす|JUDY AND MARY",
            "First Love|宇多田ヒカル",
            "Automatic|宇多田ヒカル",
            "Flavor Of Life|宇多田ヒカル",
            "Everything|MISIA",
            "逢いたくていま|MISIA",
            "三日月|絢香",
            "にじいろ|絢香",
            "糸|中島みゆき",
            "時代|中島みゆき",
            "奏|スキマスイッチ",
            "全力少年|スキマスイッチ",
            "天体観測|BUMP OF CHICKEN",
            "小さな恋のうた|MONGOL800",
            "残酷な天使のテーゼ|高橋洋子"
        )
    ),
    RankingCategory.KOREAN to ranking(
        RankingCategory.KOREAN,
        listOf(
            "강남스타일|PSY",
            "봄여름가을겨울|BIGBANG",
            "Bang Bang Bang|BIGBANG",
            "하루하루|BIGBANG",
            "LOVE SCENARIO|iKON",
            "사랑을 했다|iKON",
            "I AM THE BEST|2NE1",
            "Gee|소녀시대",
            "다시 만난 세계|소녀시대",
            "Psycho|Red Velvet",
            "빨간 맛|Red Velvet",
            "TT|TWICE",
            "What Is Love?|TWICE",
            "Cheer Up|TWICE",
            "Feel Special|TWICE",
            "I CAN'T STOP ME|TWICE",
            "DDU-DU DDU-DU|BLACKPINK",
            "Kill This Love|BLACKPINK",
            "How You Like That|BLACKPINK",
            "Lovesick Girls|BLACKPINK",
            "AS IF IT'S YOUR LAST|BLACKPINK",
            "Dynamite|BTS",
            "Butter|BTS",
            "봄날|BTS",
            "DNA|BTS",
            "FAKE LOVE|BTS",
            "피 땀 눈물|BTS",
            "작은 것들을 위한 시|BTS",
            "Life Goes On|BTS",
            "Yet To Come|BTS",
            "LOVE DIVE|IVE",
            "After LIKE|IVE",
            "I AM|IVE",
            "ELEVEN|IVE",
            "Ditto|NewJeans",
            "Hype Boy|NewJeans",
            "OMG|NewJeans",
            "Super Shy|NewJeans",
            "Next Level|aespa",
            "Drama|aespa",
            "Spicy|aespa",
            "Supernova|aespa",
            "좋은 날|IU",
            "밤편지|IU",
            "Blueming|IU",
            "아주 NICE|SEVENTEEN",
            "손오공|SEVENTEEN",
            "Love Shot|EXO",
            "Growl|EXO",
            "HIP|MAMAMOO"
        )
    )
)

// The expanded entries continue the numbering right after the built-in top fifty.
val builtInRankings: Map<RankingCategory, List<RankingSong>> = RankingCategory.entries.associateWith { category ->
    topFiftyBuiltInRankings.getValue(category) +
        ranking(category, expandedRankingEntries.getValue(category), startRank = 51)
}

/**
 * Produces the category prefix followed by the rank padded to three digits, so rank 7 gives prefix
 * + "007" and rank 123 gives prefix + "123".
 */
fun fixedSongCode(category: RankingCategory, rank: Int): String {
    // The three-digit padding only holds for ranks 1 to 999; any other rank throws
    // IllegalArgumentException. Because ranking calls this while building builtInRankings, a list
    // long enough to pass rank 999 would make that initialization throw.
    require(rank in 1..999) { "歌曲編號排名超出範圍" }
    return "${category.codePrefix}${rank.toString().padStart(3, '0')}"
}

/**
 * Returns the trimmed code when it fits FixedSongCodePattern, otherwise null. For example, " 1007
 * " gives "1007", while "7007", "107" and "1007a" give null.
 */
fun normalizeSongCode(raw: String): String? {
    val code = raw.trim()
    return code.takeIf { it.matches(FixedSongCodePattern) }
}

/**
 * Returns null when the code fails normalization, so a malformed input never triggers a search.
 */
fun findRankingSongByCode(
    rankings: Map<RankingCategory, List<RankingSong>>,
    rawCode: String
): RankingSong? {
    val code = normalizeSongCode(rawCode) ?: return null
    // Flattens the categories lazily in the map's iteration order and stops at the first song
    // whose songCode equals the normalized code. Songs with a null songCode never match, and if
    // two songs share a code the earlier one wins.
    return rankings.values.asSequence().flatten().firstOrNull { it.songCode == code }
}

/**
 * Keeps every category key and list order, and changes only songs that lack a video id or a song
 * code. A song that has both is returned as the same instance. The fallback video id is looked up
 * under the same "CATEGORY_NAME-rank" key that ranking uses, for example "MANDARIN-3".
 */
fun withFallbackFixedSongCodes(
    rankings: Map<RankingCategory, List<RankingSong>>
): Map<RankingCategory, List<RankingSong>> = rankings.mapValues { (_, songs) ->
    songs.map { song ->
        val fallbackVideoId = fixedVideoIds["${song.category.name}-${song.rank}"]
        // Branch order matters. The first branch takes every song with no video id that has a
        // fallback, so a song without a video id reaches the second branch only with a null
        // fallback.
        when {
            // When a fallback video id is used, a missing song code is generated from the song's
            // category and rank, and an existing one is kept. Generating a code throws if the rank
            // is outside 1 to 999.
            song.videoId == null && fallbackVideoId != null -> song.copy(
                videoId = fallbackVideoId,
                songCode = song.songCode ?: fixedSongCode(song.category, song.rank)
            )
            // Here no fallback applies, so the song's own videoId (or null) is kept and only the
            // song code is filled in.
            song.songCode == null -> song.copy(
                videoId = song.videoId ?: fallbackVideoId,
                songCode = song.songCode ?: fixedSongCode(song.category, song.rank)
            )
            else -> song
        }
    }
}

/**
 * Turns "title|artist" strings into RankingSong values with consecutive ranks starting at
 * startRank.
 */
private fun ranking(
    category: RankingCategory,
    entries: List<String>,
    startRank: Int = 1
): List<RankingSong> = entries.mapIndexed { index, entry ->
    val parts = entry.split('|', limit = 2)
    // For the expanded lists startRank is 51, so the entry at index 0 gets rank 51, which follows
    // the fifty built-in songs.
    val rank = startRank + index
    // The video id is null when no entry exists for "CATEGORY_NAME-rank", while the song code is
    // always set.
    RankingSong(
        category = category,
        rank = rank,
        title = parts[0],
        artist = parts.getOrElse(1) { "" },
        videoId = fixedVideoIds["${category.name}-$rank"],
        songCode = fixedSongCode(category, rank)
    )
}

/**
 * Builds a list of at most fifty songs for one category. The supplied songs come first and the
 * built-in list is appended as filler, so a supplied song replaces a built-in song with the same
 * key. The result is shorter than fifty when fewer unique songs exist.
 */
fun completeRanking(category: RankingCategory, songs: List<RankingSong>): List<RankingSong> {
    // Created for each call and filled by the filter below, so duplicate detection never carries
    // over between calls.
    val seen = mutableSetOf<String>()
    // getValue throws NoSuchElementException if the category has no built-in list. Because the
    // supplied songs are concatenated first, they keep their places at the top of the result.
    return (songs + builtInRankings.getValue(category))
        .asSequence()
        .filter { song ->
            // Deduplicate by video id, or by the normalized title when no video is known.
            val key = song.videoId ?: "title:${song.title.trim().lowercase(Locale.ROOT)}"
            // add returns false for a key already seen, which drops later duplicates. A song with
            // a video id and a song without one never collide, even if their titles are equal.
            // Because take(50) stops the sequence, songs after the fiftieth kept one are never
            // examined.
            seen.add(key)
        }
        .take(50)
        .mapIndexed { index, song -> song.copy(category = category, rank = index + 1) }
        .toList()
}

/**
 * Returns the built-in list for the category unchanged, and throws NoSuchElementException if the
 * category has no entry.
 */
fun rankingSongs(category: RankingCategory): List<RankingSong> = builtInRankings.getValue(category)
