package com.cn.aldaza.voicestory.ui;

import android.app.Activity;

/**
 * 界面的基类
 */
public class BugActivity extends Activity {
}
