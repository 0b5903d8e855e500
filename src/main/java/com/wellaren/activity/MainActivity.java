/*
 * Puts a ForumAccountFragment for the settings' ForumModuleId into the content view, and puts a
 * new one there whenever a sign-in or sign-up screen returns RESULT_OK, so the screen is rebuilt
 * from the current account state.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/** The launcher: the account screen of the forum module in the settings. */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the earlier fragment, so a new one is
        // made only on first start.
        if (savedInstanceState == null) {
            refreshAccountState();
        }
    }

    /** Shows the account screen anew, so that both cards and the menu show the current sign-in state. */
    public void refreshAccountState() {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplicationContext()).configManager.settings.ForumModuleId);
        ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(args);
        // replace, not add, so each refresh drops the old fragment instead of stacking a second
        // one over it.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3: sign in, 7: sign up
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            refreshAccountState();
        }
    }
}
