package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** A plain screen: nothing in the app says yet what it shows. */
public class ForumProfileActivity extends AppCompatActivity {
}
