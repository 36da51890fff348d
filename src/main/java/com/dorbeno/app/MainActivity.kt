package com.dorbeno.app

import android.os.Bundle

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

/**
 * Основная активити-оболочка React Native и её поведение по кнопке "Back".
 */
class MainActivity : ReactActivity() {
  /**
   * Возвращает имя главного компонента, зарегистрированного в JS.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Создаёт делегат React-активити.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.fabricEnabled) {},
    )

  /**
   * Реакция на Android "Back": приложение не закрывается, а задача переносится
   * на задний план; если это не удалось, срабатывает стандартное поведение.
   */
  override fun invokeDefaultOnBackPressed() {
    // With false, moveTaskToBack only succeeds when this activity is the task root. Otherwise it
    // returns false and the default Back handling runs.
    if (!moveTaskToBack(false)) {
      super.invokeDefaultOnBackPressed()
    }
  }

  /**
   * onCreate вызывается при старте активити; сохранённое состояние не передаётся дальше.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate so the window and views are created with it.
    setTheme(R.style.AppTheme)
    // Passing null means no saved view state from a previous instance is restored.
    super.onCreate(null)
  }
}
