package com.obtenor.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

/**
 * The account icon of an icon-only button that opens sign-in; it carries the button's meaning,
 * so it has a content description.
 */
@Composable
fun AccountMenuIcon(modifier: Modifier = Modifier) {
    Icon(painterResource(AppIcon.You.resId), contentDescription = uiText("登录账户", "Sign in"), modifier = modifier)
}
