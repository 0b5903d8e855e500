/*
 * A tap on sign_in reads both fields and runs a SignInTask on the shared worker thread. The task
 * puts the pair into AccountCache before calling loadUser, which sends that pair. Back on the main
 * thread, a successful answer saves the pair in CredentialStore, and any other outcome clears it
 * from AccountCache again.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nigerian.gospel.music.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumAccountManager;
import com.wellaren.remote.api.ServiceResult;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ErrorLogger;

/**
 * Signs in to the forum module of ARG_MODULE_ID with a login name and password. On success they are saved
 * and the screen closes with RESULT_OK; on failure the server's message is shown and nothing is saved.
 */
public class ForumSignInActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at tap time and each tap makes a new task, so repeated taps
                // queue one sign-in each.
                new SignInTask(((TextView) findViewById(R.id.login_name)).getText().toString(),
                        ((TextView) findViewById(R.id.password)).getText().toString()).execute();
            }
        });
    }

    private final class SignInTask extends BackgroundTask {
        private final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        /**
         * These initializers run when the task is built on the main thread; a missing extra gives
         * module 0, and getAccount creates that account if it is new.
         */
        private final ForumAccountManager account = appContext.accountCache.getAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        private final String loginName;
        private final String password;

        SignInTask(String loginName, String password) {
            this.loginName = loginName;
            this.password = password;
        }

        @Override
        protected Object doInBackground() {
            try {
                // loadUser sends whatever the cache holds, so the pair must be set first; on
                // success loadUser also sets account.user.
                appContext.accountCache.setCredentials(loginName, password);
                return appContext.accountCache.loadUser(account.moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            ServiceResult<?> answer = (ServiceResult<?>) result;
            // loadUser returns null only when there is no pair, and the pair was just set, so null
            // here means an exception was caught and logged.
            if (answer != null && answer.success) {
                appContext.credentialStore.setToken(account, loginName);
                appContext.credentialStore.setPassword(account, password);
                setResult(RESULT_OK);
                finish();
            } else {
                // Clearing keeps the rejected pair out of later loads and sign-outs, which send
                // whatever the cache holds.
                appContext.accountCache.setCredentials(null, null);
                // After an exception there is no answer, so no toast is shown.
                if (answer != null) {
                    Toast.makeText(ForumSignInActivity.this, answer.message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
