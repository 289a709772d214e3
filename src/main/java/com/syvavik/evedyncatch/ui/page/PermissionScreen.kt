package com.syvavik.evedyncatch.ui.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvavik.evedyncatch.R
import com.syvavik.evedyncatch.core.PermissionHelper

/**
 * 权限页：打开时检查一次权限，全部通过后进入主页
 */
@Composable
fun PermissionScreen(onNext: () -> Unit) {
    // 取组合时的值：效果里读到的 success 与它的 key 一致，onNext 只调用一次
    val success = PermissionHelper.permissionSuccess.collectAsState().value
    val deniedMessage by PermissionHelper.permissionDeniedMessage.collectAsState()

    LaunchedEffect(Unit) {
        PermissionHelper.checkPermissions()
    }
    LaunchedEffect(success) {
        if (success) onNext()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.permission_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.permission_required_desc))
        if (deniedMessage.isNotEmpty()) {
            Text(deniedMessage, color = MaterialTheme.colorScheme.error)
        }
        Button(onClick = { PermissionHelper.checkPermissions() }) {
            Text(stringResource(if (deniedMessage.isEmpty()) R.string.permission_grant_button else R.string.permission_retry))
        }
    }
}
