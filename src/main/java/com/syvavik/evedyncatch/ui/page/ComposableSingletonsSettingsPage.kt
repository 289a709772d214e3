/*
 * Holds fixed composable lambdas for the settings screen: title, back icon, host and port field
 * labels, the Bluetooth section header and two button labels. Each is built once as a field and
 * reused, and none reads or holds state.
 */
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
object ComposableSingletonsSettingsPage {

    internal val titleText: @Composable () -> Unit = {
        Text(text = "程序设置")
    }

    /**
     * The contentDescription "返回" (back) gives accessibility services a label for the icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    internal val hostLabel: @Composable () -> Unit = {
        Text(text = "主机地址 (Host)")
    }

    internal val portLabel: @Composable () -> Unit = {
        Text(text = "端口 (Port)")
    }

    /**
     * The LazyItemScope receiver makes this fit only a lazy list item slot.
     */
    internal val bluetoothSectionTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("蓝牙配置", Icons.Default.Bluetooth)
    }

    /**
     * The RowScope receiver matches a button's content slot.
     */
    internal val updateButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "更新", style = MaterialTheme.typography.labelLarge)
    }

    /**
     * Uses labelMedium, so this label is smaller than the update button's labelLarge text.
     */
    internal val connectButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "连接", style = MaterialTheme.typography.labelMedium)
    }
}
