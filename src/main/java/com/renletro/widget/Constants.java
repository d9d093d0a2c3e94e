package com.renletro.widget;

/**
 * 常量类
 *
 */
public class Constants
{
    /**
     * 默认， 最普通的情况
     */
    public static final int POINT_STATE_NORMAL   = 0;
    /**
     * 当前手指触摸的点
     */
    public static final int POINT_STATE_SELECTED = 1;
    /**
     * 密码输错的时候，圆点显示的状态。
     */
    public static final int POINT_STATE_WRONG    = 2;
}
