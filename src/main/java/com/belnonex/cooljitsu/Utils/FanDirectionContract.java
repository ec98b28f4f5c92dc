/*
 * Callback contract for picking a fan direction mode and an airflow angle.
 */
package com.belnonex.cooljitsu.Utils;

public interface FanDirectionContract {
    void directionSelected(int mode);
    void angleSelected(Float angle);
}
