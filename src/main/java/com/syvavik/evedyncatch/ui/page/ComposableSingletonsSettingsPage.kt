package com.syvavik.evedyncatch.ui.page

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the settings page.
object `ComposableSingletons$SettingsPageKt` {

    /**
     * Each lambda captures no state, so one shared instance is reused and Compose can skip these
     * slots when the page recomposes.
     */
    internal val `lambda$61982651`: @Composable () -> Unit = {
        Text(text = "程序设置")
    }

    /**
     * The content description gives screen readers a label for the back icon.
     */
    internal val `lambda$652005467`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    internal val `lambda$1130080867`: @Composable () -> Unit = {
        Text(text = "主机地址 (Host)")
    }

    internal val `lambda$_1789675494`: @Composable () -> Unit = {
        Text(text = "端口 (Port)")
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
     */
    internal val `lambda$_468755815`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("蓝牙配置", Icons.Default.Bluetooth)
    }

    /**
     * The RowScope receiver fits a Row-shaped content slot such as a button's. This label uses
     * labelLarge, while the next uses labelMedium.
     */
    internal val `lambda$_909785203`: @Composable RowScope.() -> Unit = {
        Text(text = "更新", style = MaterialTheme.typography.labelLarge)
    }

    internal val `lambda$_195734125`: @Composable RowScope.() -> Unit = {
        Text(text = "连接", style = MaterialTheme.typography.labelMedium)
    }
}
