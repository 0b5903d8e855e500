/*
 * Gives the launching intent's extras, ARG_MODULE_ID among them, unchanged to a new
 * StatisticsFragment in the content view.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.account.StatisticsFragment;

/** The statistics screen of the forum module in the intent's ARG_MODULE_ID. */
public class ForumStatisticsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the restored fragment stays, so adding another one would show two.
        if (savedInstanceState == null) {
            StatisticsFragment fragment = new StatisticsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
