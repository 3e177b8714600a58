/*
 * Lists the selectable companion avatar presets, each pairing a drawable resource id with Chinese
 * and English titles, and resolves a stored key string back to a preset.
 */
package com.obtenor.android

enum class CompanionPreset(
  val image: Int,
  private val chinese: String,
  private val english: String,
) {
  Original(R.drawable.onboarding_brand_square, "默认小伴", "Original"),
  Afanti(R.drawable.avatar_preset_afanti, "阿凡提", "Afanti"),
  Bajie(R.drawable.avatar_preset_bajie, "八戒", "Bajie"),
  Boy(R.drawable.avatar_preset_boy, "男孩", "Boy"),
  Capybara(R.drawable.avatar_preset_capybara, "水豚", "Capybara"),
  Cat(R.drawable.avatar_preset_cat, "猫咪", "Cat"),
  Dog(R.drawable.avatar_preset_dog, "小狗", "Dog"),
  Girl(R.drawable.avatar_preset_girl, "女孩", "Girl"),
  Monkey(R.drawable.avatar_preset_monkey, "小猴", "Monkey"),
  Mulan(R.drawable.avatar_preset_mulan, "花木兰", "Hua Mulan"),
  Rabbit(R.drawable.avatar_preset_rabbit, "兔子", "Rabbit"),
  Starlight(R.drawable.banivi_avatar_waterdrop_square_512, "星光", "Starlight");

  /**
   * Passing true gives the English title, for example "Hua Mulan" for Mulan; false gives the
   * Chinese one.
   */
  fun title(isEnglish: Boolean): String = if (isEnglish) english else chinese

  companion object {
    /**
     * Matches the constant name exactly and case-sensitively, so "Cat" resolves but "cat", null or
     * any unknown key falls back to Original.
     */
    fun fromKey(key: String?): CompanionPreset = entries.firstOrNull { it.name == key } ?: Original
  }
}
