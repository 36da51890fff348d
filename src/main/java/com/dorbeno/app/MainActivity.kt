package com.dorbeno.app

import android.os.Bundle

import com.facebook.react.defaults.a_2
import com.facebook.react.defaults.b_2
import com.facebook.react.s_2
import com.facebook.react.w_2

import w7.m_2

/**
 * Основная активити-оболочка React Native и её поведение по кнопке "Back".
 */
class MainActivity : s_2() {
  /**
   * Возвращает имя главного компонента, зарегистрированного в JS.
   */
  override fun U(): String = "main"

  /**
   * Создаёт делегат React-активити.
   */
  override fun S(): w_2 =
    m_2(
      this,
      true,
      object : b_2(this, U(), a_2.a()) {},
    )

  /**
   * Реакция на Android "Back": приложение не закрывается, а задача переносится
   * на задний план; если это не удалось, срабатывает стандартное поведение.
   */
  override fun a() {
    // With false, moveTaskToBack only succeeds when this activity is the task root. Otherwise it
    // returns false and the default Back handling runs.
    if (!moveTaskToBack(false)) {
      super.a()
    }
  }

  /**
   * onCreate вызывается при старте активити; сохранённое состояние не передаётся дальше.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate so the window and views are created with it.
    setTheme(g7.a_2.a)
    // Passing null means no saved view state from a previous instance is restored.
    super.onCreate(null)
  }
}
