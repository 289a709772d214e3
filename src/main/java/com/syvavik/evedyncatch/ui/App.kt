/*
 * Builds the app's root UI: a navigation graph leading from a permission screen to a main screen
 * and a settings screen, plus an update dialog drawn over every destination. The three view models
 * are created once here and passed down, so they outlive moves between destinations. A one-time
 * effect starts a silent update check after start-up, and the settings screen can trigger a loud
 * one through the same view model.
 */
package com.syvavik.evedyncatch.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.syvavik.evedyncatch.model.viewmodel.CatchInfoViewModel
import com.syvavik.evedyncatch.model.viewmodel.SettingsPageViewModel
import com.syvavik.evedyncatch.model.viewmodel.UpdateDialogViewModel
import com.syvavik.evedyncatch.ui.component.UpdateDialog
import com.syvavik.evedyncatch.ui.page.CatchInfo
import com.syvavik.evedyncatch.ui.page.PermissionScreen
import com.syvavik.evedyncatch.ui.page.SettingsPageScreen
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

@Composable
fun App() {


    val controller = rememberNavController()
    
    // 在这里创建 ViewModel
    val catchInfoViewModel: CatchInfoViewModel = viewModel()
    // Because this instance is shared, a check started from the settings screen opens the same
    // dialog rendered at the bottom of App.
    val updateManager: UpdateDialogViewModel = viewModel()
    val settings: SettingsPageViewModel = viewModel()



    // 自动检查更新
    LaunchedEffect(Unit) {
        // The check starts two seconds after App first composes; it uses auto = true, so failure
        // or an up-to-date version shows nothing.
        delay(2.seconds)
        updateManager.checkUpdate()
    }



    NavHost(navController = controller, startDestination = "permission") {
        composable("permission") { 
            // remember(controller) keeps one callback instance across recompositions while the
            // controller stays the same.
            PermissionScreen(onNext = remember(controller) {
                {
                    controller.navigate("main") {
                        // Inclusive popUpTo removes the permission screen, so pressing back on
                        // main leaves the app instead of returning to permissions.
                        popUpTo("permission") {
                            inclusive = true
                        }
                    }
                }
            })
        }
        composable("main") {
            CatchInfo(catchInfoViewModel, onGoToSettings = remember(controller) {
                {
                    // Pushes settings on top of main, so system back also returns to main.
                    controller.navigate("setting")
                }
            })
        }
        composable("setting") {
            SettingsPageScreen(settings,
                onCheckUpdate = remember(updateManager) {
                    {
                        // Passing false makes the check show a toast when it fails or the app is
                        // already up to date.
                        updateManager.checkUpdate(false)
                    }
                },
                onBack = remember(controller) {
                    {
                        controller.navigate("main") {
                            // The main entry under settings is dropped along with settings, so the
                            // back stack holds one main page.
                            popUpTo("main") {
                                inclusive = true
                            }
                        }
                    }
                }
            )
        }
    }

    // 全局更新弹窗
    UpdateDialog(updateManager)
}
