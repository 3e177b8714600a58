package com.obtenor.android

/**
 * The interest-card status line as shown; the view model already writes it in the selected
 * language.
 */
fun String.localizedInterestCardsStatus(): String = this
