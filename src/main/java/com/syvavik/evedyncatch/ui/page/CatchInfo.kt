package com.syvavik.evedyncatch.ui.page

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syvavik.evedyncatch.core.DataHandleService
import com.syvavik.evedyncatch.model.viewmodel.CatchInfoViewModel
import com.syvavik.evedyncatch.model.viewmodel.MonitoringItemState
import com.syvavik.evedyncatch.ui.component.RssiLevelText

/**
 * 主页：设备实时数据与标记记录
 */
@Composable
fun CatchInfo(viewModel: CatchInfoViewModel, onGoToSettings: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // 页面显示期间绑定服务并监听生命周期
    DisposableEffect(viewModel, lifecycleOwner) {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                viewModel.attachService((binder as DataHandleService.LocalBinder).getService())
            }

            override fun onServiceDisconnected(name: ComponentName) {
                viewModel.detachService()
            }
        }
        context.bindService(Intent(context, DataHandleService::class.java), connection, Context.BIND_AUTO_CREATE)
        val observer = viewModel.createLifecycleObserver()
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            context.unbindService(connection)
            viewModel.detachService()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(viewModel.deviceInfoState.deviceId, style = MaterialTheme.typography.titleLarge)
                Row {
                    Text("信号: ")
                    RssiLevelText(viewModel.deviceInfoState.signalLevel)
                }
            }
            IconButton(onClick = onGoToSettings) {
                Icon(Icons.Default.Settings, contentDescription = "设置")
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("电量: ${viewModel.batteryState}")
                Text("氧气: ${viewModel.oxygenState}")
                MonitoringItem("温度", viewModel.temperatureState)
                MonitoringItem("气压", viewModel.pressureState)
                MonitoringItem("光照", viewModel.lightState)
            }
        }
        Button(onClick = viewModel::sendMark, modifier = Modifier.fillMaxWidth()) {
            Text("发送标记")
        }
        Text("标记记录", style = MaterialTheme.typography.titleMedium)
        HorizontalDivider()
        LazyColumn(Modifier.weight(1f)) {
            items(viewModel.logEntries) { (number, time) ->
                Text("标记 $number    $time", modifier = Modifier.padding(vertical = 4.dp))
            }
        }
    }
}

@Composable
private fun MonitoringItem(label: String, state: MonitoringItemState) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("$label: ${state.value}")
        LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
    }
}
