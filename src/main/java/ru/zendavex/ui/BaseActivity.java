package ru.zendavex.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the start, login, registration, password reminder, rules and stub screens. They use only
 * the standard activity members, so it adds nothing of its own.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
