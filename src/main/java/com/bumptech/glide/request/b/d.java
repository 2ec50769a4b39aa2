package com.bumptech.glide.request.b;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

/**
 * 把资源交给目标显示
 * @param <R> 资源的类型
 */
public interface d<R> {

  /**
   * 通过{@link a}读取当前的{@link android.graphics.drawable.Drawable}
   * 或者设置新的{@code Drawable}。
   */
  boolean a(R current, a adapter);

  /**
   * 提供当前{@link android.graphics.drawable.Drawable}的读取与设置。
   */
  interface a {
    /**
     * Can return null when no drawable is set, so callers must allow for it.
     */
    @Nullable
    Drawable getCurrentDrawable();

    void setDrawable(Drawable drawable);
  }
}
