/*
 * Offers random companion name suggestions from two fixed pools, choosing the pool by a language
 * flag. Sampling drops every name found in the previous list, shuffles what remains with the
 * supplied Random and takes a count drawn from that same Random, so a seeded Random repeats both
 * the order and the size of the result.
 */
package com.obtenor.android

import kotlin.random.Random

/**
 * If previous leaves fewer names than the drawn count, take returns only those left. For example,
 * a draw of 5 with 2 names remaining yields 2, and an exhausted pool yields an empty list.
 */
object CompanionNameSuggestions {
    /**
     * Pool used when chineseLanguage is true. Its entries are Unicode escapes, and a name is
     * skipped only on an exact string match with previous.
     */
    val chinese = listOf(
        "\u5c0f\u4f34", "\u963f\u4f34", "\u5c0f\u6696", "\u5c0f\u7389", "\u5c0f\u6ee1",
        "\u5c0f\u79be", "\u5c0f\u68e0", "\u5c0f\u6843", "\u5c0f\u67da", "\u5c0f\u6a59",
        "\u5c0f\u8c46", "\u5c0f\u6817", "\u56e2\u56e2", "\u5706\u5706", "\u6696\u6696",
        "\u5b89\u5b89", "\u4e50\u4e50", "\u60a0\u60a0", "\u5ff5\u5ff5", "\u70b9\u70b9",
        "\u661f\u661f", "\u6735\u6735", "\u7ef5\u7ef5", "\u7cef\u7cef", "\u963f\u5b81",
        "\u963f\u60a0", "\u963f\u6674", "\u963f\u68e0", "\u77e5\u79cb", "\u542c\u96e8",
        "\u671b\u8212", "\u661f\u6cb3", "\u4e91\u6735", "\u6e05\u79be", "\u521d\u6674",
        "\u665a\u661f", "\u5357\u98ce", "\u9752\u67e0", "\u6728\u68c9", "\u9ea6\u7a57",
        "\u5fae\u5149", "\u5c0f\u6eaa", "\u677e\u679c", "\u6708\u82bd", "\u94c3\u5170",
        "\u671d\u671d", "\u66ae\u66ae", "\u5c81\u5c81",
    )
    /**
     * Pool for every other call. The check with contains is case-sensitive, so passing buddy in
     * previous still leaves Buddy eligible.
     */
    val english = listOf(
        "Buddy", "Sunny", "Jade", "Clover", "Milo", "Lumi", "Maple", "Willow", "Coco", "Pip",
        "Mochi", "Bean", "Olive", "Peach", "Poppy", "Hazel", "Robin", "Cedar", "Fern", "Aspen",
        "Nova", "Luna", "Sol", "Skye", "Echo", "Rio", "Sage", "Wren", "Daisy", "Cleo",
        "Nori", "Remy", "Arlo", "Mika", "Kiki", "Momo", "Yuki", "Taro", "Toby", "Basil",
        "Bramble", "Fig", "Mango", "Pebble", "Aster", "Finch", "Cosmo", "Dawn",
    )

    // Picks 3 to 5 random names that are not in the previously shown ones.
    fun sample(chineseLanguage: Boolean, previous: List<String> = emptyList(), random: Random = Random.Default): List<String> =
        (if (chineseLanguage) chinese else english)
            .filterNot(previous::contains)
            .shuffled(random)
            .take(random.nextInt(3, 6))
}
