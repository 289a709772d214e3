package com.syvavik.evedyncatch.ui.page

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.syvavik.evedyncatch.R
import com.syvavik.evedyncatch.core.DataHandleService
import com.syvavik.evedyncatch.model.ConfigStore
import com.syvavik.evedyncatch.model.viewmodel.SettingsPageViewModel
import com.syvavik.evedyncatch.ui.component.BluetoothDeviceItem
import kotlinx.coroutines.launch

/**
 * 设置页：TCP 服务器、蓝牙扫描与连接、调试模式、检查更新
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsPageScreen(viewModel: SettingsPageViewModel, onCheckUpdate: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val config by remember { ConfigStore.config(scope) }.collectAsState()

    DisposableEffect(viewModel) {
        val connection = SettingsServiceConnection(viewModel)
        context.bindService(Intent(context, DataHandleService::class.java), connection, Context.BIND_AUTO_CREATE)
        ServiceUnbindEffect(context, connection)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSettingsPage.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsSettingsPage.backIcon)
                },
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // TCP 配置
            item { SectionTitle("TCP 配置", Icons.Default.Cloud) }
            item {
                OutlinedTextField(
                    value = viewModel.hostInput.value,
                    onValueChange = remember(viewModel) { SetHostFunction(viewModel) },
                    label = ComposableSingletonsSettingsPage.hostLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                OutlinedTextField(
                    value = viewModel.portInput.value,
                    onValueChange = remember(viewModel) { SetPortFunction(viewModel) },
                    label = ComposableSingletonsSettingsPage.portLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(
                            when (viewModel.tcpState) {
                                DataHandleService.TcpState.Connecting -> R.string.comm_connecting
                                DataHandleService.TcpState.Connected -> R.string.comm_connected
                                DataHandleService.TcpState.Disconnected -> R.string.comm_disconnected
                            }
                        ),
                        modifier = Modifier.weight(1f),
                    )
                    if (viewModel.tcpState == DataHandleService.TcpState.Connected) {
                        OutlinedButton(onClick = viewModel::tcpDisconnect) { Text("断开") }
                    } else {
                        Button(onClick = viewModel::tcpConnect, content = ComposableSingletonsSettingsPage.connectButtonContent)
                    }
                }
            }

            // 蓝牙配置
            item(content = ComposableSingletonsSettingsPage.bluetoothSectionTitle)
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(if (viewModel.bleConnectedState) R.string.comm_connected else R.string.comm_disconnected) +
                            (viewModel.connectedDevice?.let { " ${it.displayName ?: ""} ${it.address}" } ?: ""),
                        modifier = Modifier.weight(1f),
                    )
                    Button(onClick = { if (viewModel.isScanning) viewModel.stopScan() else viewModel.startScan() }) {
                        Text(stringResource(if (viewModel.isScanning) R.string.ble_stop_scan else R.string.ble_start_scan))
                    }
                }
            }
            if (viewModel.deviceList.isEmpty()) {
                item { Text(stringResource(R.string.ble_no_devices_found)) }
            }
            items(viewModel.deviceList, key = { it.address }) { device ->
                BluetoothDeviceItem(device, onConnect = {
                    viewModel.selectDevice(device)
                    viewModel.connectBle()
                })
            }

            // 其他
            item { SectionTitle("其他", Icons.Default.BugReport) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.start_debug_model), modifier = Modifier.weight(1f))
                    Switch(
                        checked = config.isDebugModel,
                        onCheckedChange = { checked ->
                            scope.launch { ConfigStore.update { it.copy(isDebugModel = checked) } }
                        },
                    )
                }
            }
            item {
                Button(onClick = onCheckUpdate, content = ComposableSingletonsSettingsPage.updateButtonContent)
            }
        }
    }
}
