package com.lannotro.murmur

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.MenuBar as WindowMenuBar

/** Puts the menus on [scope]'s window. */
@Composable
fun MenuBar(scope: FrameWindowScope, content: @Composable MenuBarScope.() -> Unit) = scope.WindowMenuBar(content)
